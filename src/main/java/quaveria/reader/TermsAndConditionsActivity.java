/*
 * Loads the bundled terms page into the web view every time the activity starts, with a toast
 * asking the user to accept. Confirming records that the terms have been seen and opens
 * InitialiseSDKActivity.
 */
package quaveria.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import quaveria.controls.ObservableWebView;
import app.card.DialogHelper;

public class TermsAndConditionsActivity extends Activity {

    ObservableWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        webView = (ObservableWebView) findViewById(R.id.webViewTandCs);
    }

    /**
     * The single View parameter and public access match what an android:onClick layout handler
     * needs. This activity is not finished, so Back returns to it.
     */
    public void onClickWebViewConfirm(View v) {

        AppSettings.setFirstTimeInTCs(this, false);
        Intent init = new Intent(TermsAndConditionsActivity.this, InitialiseSDKActivity.class);
        startActivity(init);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.loadUrl("file:///android_asset/gosmart_tandcs.html");

        DialogHelper.showToast(this, getResources().getString(R.string.accept_terms), false);
    }
}

/*
 * Shows the card details read from an offline QR code and offers ways to leave the screen.
 * onCreate copies three string extras from the launching intent into text views. The options menu
 * opens the card list or closes the screen. Reading another code goes back to the dashboard with a
 * scan flag. Pressing back clears the shared AppMain.enabled flag.
 */
package quaveria.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.card.DialogHelper;

import quaveria.global.AppMain;

public class QRCodeReadOfflineActivity extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        // Cleared before the default back handling runs, so the flag is already false when this
        // screen finishes.
        AppMain.enabled = false;
        super.onBackPressed();
    }

    public void onClickInfoAvailableData(View v) {

        DialogHelper.showMessage(this, getString(R.string.available_data_title), getString(R.string.available_data_text));
    }


    public void onClickReadAnother(View v) {

        Intent intent = new Intent(this, DashboardActivity.class);
        // Asks the dashboard to start a new scan at once. finish() then takes this result screen
        // off the back stack.
        intent.putExtra("EXTRA_SCAN_A_QR_CODE", true);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_read_offline);

        TextView textIssuedTo = (TextView)findViewById(R.id.qrOfflineIssuedTo);
        String cardHolder = getIntent().getStringExtra("EXTENDED_OFFLINE_QRCODE_CARDHOLDER_FULL_NAME");
        // A missing extra or view leaves the layout's default text in place, so a partly filled
        // intent shows only the fields it carries.
        if (textIssuedTo != null && cardHolder != null) {
            textIssuedTo.setText(cardHolder);
        }

        TextView textSchemeNumber = (TextView)findViewById(R.id.qrOfflineSchemeNumber);
        String schemeNumber = getIntent().getStringExtra("EXTENDED_OFFLINE_QRCODE_REG_NO");
        if (textSchemeNumber != null && schemeNumber != null) {
            textSchemeNumber.setText(schemeNumber);
        }

        TextView textIssuedBy = (TextView)findViewById(R.id.qrOfflineIssuedBy);
        String schemeName = getIntent().getStringExtra("EXTENDED_OFFLINE_QRCODE_SCHEME_NAME");
        if (textIssuedBy != null && schemeName != null) {
            textIssuedBy.setText(schemeName);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qrofflinemenu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id)
        {
            case R.id.optQROfflineListCards:
                startActivity(new Intent(this, SwipesListActivity.class));
                return true;

            // The action bar's up arrow just closes this screen rather than starting a new parent
            // activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                // Any other item falls through to the default handling, which normally returns
                // false.
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Shows one non-training applet. Its HTML content is rendered in a black WebView with the app's
 * assets as the base URL. Below it appear the logo and description of a matching known applet, and
 * both are hidden when there is no match or no applet list.
 */
package quaveria.reader;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import quaveria.model.ThirdPartyApplet;

public class ThirdPartyAppletDisplayActivity extends Activity {
	
	ImageView logoImage;
	TextView descriptionView;
	WebView webView; 
	String content;
	private String appletName;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_red_applet_display);
		webView = (WebView) findViewById(R.id.webView1);
		logoImage = (ImageView) findViewById(R.id.imgLogo);
		descriptionView = (TextView) findViewById(R.id.tvDescription);
		Bundle extras = getIntent().getExtras();
		if(extras != null)
	    {    	
			content = extras.getString("content");
			this.appletName = extras.getString("appletname");
			webView.setBackgroundColor(Color.BLACK);
			// The asset base URL lets the HTML refer to files in the app's assets folder by
			// relative path.
			webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);

	    }
		
		// set image and description on bottom 
		if (Preferences.thirdPartyApplets != null) {
			
			ThirdPartyApplet thirdPartyApplet = Preferences.thirdPartyApplets.find(this.appletName);
			
			if (thirdPartyApplet != null)
			{
				// A known applet without a logo still shows its description; only the image is
				// hidden.
				if (thirdPartyApplet.logo != null) {
					logoImage.setImageBitmap(thirdPartyApplet.logo);
				} else {
					logoImage.setVisibility(View.GONE);
				}
				
				descriptionView.setText(thirdPartyApplet.description);
			} else {
				logoImage.setVisibility(View.GONE);
				descriptionView.setVisibility(View.GONE);
			}
		} else {
			logoImage.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the logo's background and the field itself before the activity closes.
	 */
	@Override
	public void finish() {
		logoImage.setBackgroundDrawable(null); 
		logoImage = null;
		super.finish();
	}
	
}

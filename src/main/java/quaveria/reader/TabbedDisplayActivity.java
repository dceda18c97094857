/*
 * Hosts one card's screens as tabs. Two fixed tabs show the card and its core data. For a card
 * that has not expired, one more tab is added per stored applet. The applet named "traindb01"
 * opens SkillSightActivityFragment with its raw content and the read flags. Any other applet opens
 * ThirdPartyAppletDisplayActivity with its HTML, labelled with the known applet's display name
 * when one matches. Whenever the training tab is added and storage write permission is missing,
 * the permission is requested at once, and a refusal is answered with a toast.
 */
package quaveria.reader;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import quaveria.model.ThirdPartyApplet;
import quaveria.reader.database.AppSettings;
import quaveria.reader.database.CardApplet;
import quaveria.reader.database.CardDatabase;
import quaveria.reader.database.CardDetails;

import java.util.ArrayList;
import java.util.Calendar;

import rpl.android.util.DateHelpers;

public class TabbedDisplayActivity extends TabActivity {
	private String syncError;
	private ArrayList<CardApplet> cardApplets;
	private long cardId;
	private AppSettings cardRecordStore;
	/**
	 * Set while the applet tabs are added; it decides the storage permission request at the end of
	 * onCreate.
	 */
	private boolean hasSkillSightTab = false;
	private CardDatabase cardDatabase;
	private boolean fromCardRead;
	private boolean offlineRead;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.tabpopup);
		boolean fromHistory = false;
		syncError="";
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{	
			this.cardId = extras.getLong("cardID");
			this.syncError = extras.getString("syncError");
			this.fromCardRead = extras.getBoolean("fromCardRead");
			this.offlineRead = extras.getBoolean("offlineRead");
			fromHistory = extras.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
		}
	
		cardDatabase = new CardDatabase(this);
		
		// The applets are read and the store is closed before any tab is built. Each tab gets its
		// content through its own intent.
		cardRecordStore = new AppSettings(this);
		cardRecordStore.open();
		cardApplets = cardRecordStore.getApplets(cardId);
		cardRecordStore.close();
		
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost); 
		
		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tid1");
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tid2");
		
		Intent intent1 = new Intent(this, DisplayCardActivity.class);
		intent1.putExtra("cardID", cardId);
		intent1.putExtra("syncError", syncError);
		intent1.putExtra("EXTRA_CARD_FROM_HISTORY", fromHistory);
		Intent intent2 = new Intent(this, CoreDataActivity.class);
		intent2.putExtra("cardID", cardId);
		
		tabSpec1.setIndicator("Show Card").setContent(intent1);
		tabSpec2.setIndicator("Core Data").setContent(intent2);
		
		tabHost.addTab(tabSpec1);
		tabHost.addTab(tabSpec2);
	
		
		// Children 0 and 1 of the tab widget are the two fixed tabs just added.
		ImageView iconTabCard = (ImageView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
		iconTabCard.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_creditcard));
		ImageView iconTabCoreData = (ImageView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);	
		iconTabCoreData.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_vcard));
		
		
		//check to see if card is expired
		boolean isExpired = false;
		cardDatabase.open();
		CardDetails cardRecord =  cardDatabase.getCard(cardId);
		Calendar cardExpiryDate = Calendar.getInstance();
		// The expiry is stored as a month name and a four-digit year. The card counts as expired
		// once the start of the following month is at or before the current time.
		cardExpiryDate.setTimeInMillis( DateHelpers.parseDateTicks(cardRecord.expiryDate, "MMMM yyyy") );
		// Example: a stored month M parses to the start of M, and adding one month gives the start
		// of the next month. The card is therefore still valid all through M.
		cardExpiryDate.add(Calendar.MONTH, 1);
		if (cardExpiryDate.getTimeInMillis() <= DateHelpers.getCurrentTimeTicks() ) {
			isExpired = true;
		} 
		cardDatabase.close();
		
		if (isExpired == false) {
	
				// Tabs follow the order of the applet list. Other applets get the id "tid" + index
				// + "3", so index 2 gives "tid23", unique for each position.
				for (int i=0; i<cardApplets.size(); i ++) {
					TabHost.TabSpec tabSpec;
					
					// This is an exact, case-sensitive match on the untrimmed name, while the
					// extras carry the trimmed name.
					if (cardApplets.get(i).appletName.equals("traindb01"))
					{
							tabSpec = tabHost.newTabSpec("tidSkillSight").setIndicator("SkillSight");
							Intent ntdIntent = new Intent(this, SkillSightActivityFragment.class);
							ntdIntent.putExtra("content", cardApplets.get(i).content);
							ntdIntent.putExtra("appletname", cardApplets.get(i).appletName.trim());
							ntdIntent.putExtra("cardID", cardId);
							ntdIntent.putExtra("fromCardRead", fromCardRead);
							ntdIntent.putExtra("offlineRead", offlineRead);
							tabSpec.setContent(ntdIntent);
						hasSkillSightTab = true;
					}
					else {

						tabSpec = tabHost.newTabSpec("tid"+i+"3");
						Intent appletIntent = new Intent(this, ThirdPartyAppletDisplayActivity.class);
						appletIntent.putExtra("content", cardApplets.get(i).getHtmlContent());
						appletIntent.putExtra("appletname", cardApplets.get(i).appletName.trim());
						
						// use the display name of a known applet if there is one
						ThirdPartyApplet applet = Preferences.thirdPartyApplets.find(cardApplets.get(i).appletName.trim());
						String name = cardApplets.get(i).appletName; 
						if (applet != null) { 
							name = applet.name; 
						}
						
						tabSpec.setIndicator(name).setContent(appletIntent);
					}
					tabHost.addTab(tabSpec);
			
				 } //for each card applet
			
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
			}
		});
		
		if (hasSkillSightTab) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSION_REQUEST_STORAGE);
			}
		}


	}

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_REQUEST_STORAGE = 743;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only an explicit refusal shows the toast; a grant or a cancelled request does
			// nothing.
			case MY_PERMISSION_REQUEST_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "It will not be possible to view attachments unless you grant this permission" , Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

}

/*
 * Reads a card over NFC. Depending on the go-online switch, it either synchronises the card with a
 * remote sync host or reads it locally. Tags arrive through foreground dispatch, which is enabled
 * in onResume and disabled in onPause; its pending intent hands each tag back to this activity
 * through onNewIntent and on to processIntent. Location updates keep latitude and longitude
 * current so they can be saved with the card; they stop in onPause and restart on resume.
 * onCardRead parses the data and starts rendering, and onCardRendered stores the images, saves the
 * card and opens the tabbed display, using the syncing, offlineRead and syncError fields that
 * processIntent sets.
 */
package quaveria.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Switch;

import quaveria.enums.enumCardReadMethod;
import quaveria.global.AppMain;
import quaveria.reader.database.AppSettings;
import quaveria.reader.database.CardDatabase;
import quaveria.util.CardDataParser;
import quaveria.util.CardHelper;
import quaveria.util.RenderPackLoader;

import java.util.HashMap;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import app.card.CardImageSaver;
import app.card.DialogHelper;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.metadata.cscs.CSCSMetadata;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;
import rpl.android.smartcard.metadata.skillsight.SkillSightAccess;

public class NFCReadCardActivity extends Activity implements LocationListener
{
	CardDatabase database;
	AppSettings settings;
	/**
	 * Static, so one adapter reference is shared by every instance; initialiseNfc reassigns it on
	 * each create.
	 */
	private static NfcAdapter nfcAdapter; 
	private PendingIntent pendingIntent;
    /**
     * Set only when initialiseNfc succeeds; onResume also uses its presence to recheck NFC after
     * the flag was cleared on an earlier resume.
     */
    private IntentFilter[] intentFilters;
    /**
     * One tech list containing IsoDep, so dispatch also matches tags that expose that technology.
     */
    private String techLists[][];
    
    /**
     * Set in processIntent and saved with the card by onCardRendered; true when the sync path was
     * taken.
     */
    boolean syncing;
    boolean offlineRead;
    /**
     * Reset to empty before a sync and forwarded to the display screen as the "syncError" extra.
     */
    String syncError;
    
    SkillSightAccess skillSightAccess = null;
    
    //NFC
    boolean nfcEnabled;
    
    //GPS
    LocationManager locationManager;
    /**
     * Last reported fix; it stays 0 until an update arrives, and a saved 0 is what the details
     * screen treats as no location.
     */
    double latitude;
    double longitude;
    /**
     * Set when onPause removes updates, so onResume knows to request them again.
     */
    boolean locationPaused = false;
    
    private Switch goOnlineSwitch;
    private ProgressDialog progressDialog;
    
    /* ***********************************************************************
     * Called once the card images have been rendered: saves the card and
     * shows it
     * ***********************************************************************/
    static void onCardRendered(NFCReadCardActivity activity, AsyncTaskResult result, QuaveRiaData data,
            enumCardReadMethod method) {
        activity.showProgress("Saving to history list...");
        RenderCardTaskResult renderResult = (RenderCardTaskResult) result.getResult();
        // Both sides must be present; if either is null, nothing is saved and an error dialog is
        // shown instead.
        if (renderResult.CardFront != null && renderResult.CardBack != null) {
            data.CardFront = renderResult.CardFront;
            data.CardBack = renderResult.CardBack;
            // The gallery copy is optional and controlled by a preference; a failure is sent to
            // the error reporter.
            if (Preferences.isSaveToGalleryEnabled(activity)) {
                try {
                    CardImageSaver.saveCardImages(activity, data.CardFront, data.CardBack, data.CSCSRegNo);
                } catch (Exception e) {
                    RaygunClient.Send(new Throwable("Unable to save a card read image to the device's gallery. See inner exception for more info.",
                            e));
                    // A gallery failure does not stop the card being saved and shown.
                }
            }
            // Location is narrowed to float for storage, and the last two arguments are passed as
            // null and 0 on this path.
            long savedCardId = CardHelper.saveCard(activity.database, activity.settings, data, method, System.currentTimeMillis(),
                    (float) activity.latitude, (float) activity.longitude, activity.syncing, activity.offlineRead, null, 0L);
            // A returned id of 0 means the card could not be saved; the dialog appears only while
            // the activity is still alive.
            if (savedCardId == 0L) {
                if (activity.isActivityActive()) {
                    DialogHelper.showMessage(activity, "Error",
                            "This card is not recognised by Go Smart.\n\nUnable to save the card.");
                    activity.hideProgress();
                }
            } else {
                activity.hideProgress();
                Intent intent = new Intent(activity, TabbedDisplayActivity.class);
                intent.putExtra("cardID", savedCardId);
                intent.putExtra("syncError", activity.syncError);
                intent.putExtra("fromCardRead", true);
                // This extra reflects the current go-online preference, not the offlineRead field.
                intent.putExtra("offlineRead", !Preferences.isGoOnlineEnabled(activity));
                activity.startActivity(intent);
            }
        } else if (activity.isActivityActive()) {
            DialogHelper.showMessage(activity, "Error",
                    "This card is not recognised by Go Smart.\n\nUnable to build card image.");
            activity.hideProgress();
        }
    }
    
    /* ***********************************************************************
     * Called once the card has been read: renders the card images
     * ***********************************************************************/
    static void onCardRead(NFCReadCardActivity activity, ReadCardTaskResult result) {
        // Combines the raw card data with its metadata; a null result means the card was
        // unrecognised and triggers showMessage's default "Unknown Card" text.
        QuaveRiaData data = CardDataParser.parse(result.CardData, result.Metadata);
        if (data == null) {
            activity.hideProgress();
            activity.showMessage(null, null);
        } else {
            enumCardReadMethod method = enumCardReadMethod.NFC;
            if (data != null) {
                activity.showProgress("Creating card images...");
                // The images are built from the render pack plus render data taken from the
                // metadata; the result goes to a RenderCardListener that carries the activity, the
                // parsed data and the NFC method.
                RenderPack pack = RenderPackLoader.load(activity);
                SmartCardAPI api = new SmartCardAPI(activity);
                HashMap<String, String> renderData = result.Metadata.GetRenderData(result.CardData);
                api.RenderCard(new RenderCardListener(activity, data, method), new RenderCardTaskParams(renderData, pack));
            }
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        
        Log.d("NFC_1", "onCreate started...");
        
        setContentView(R.layout.nfc_card_read);
        
        database = new CardDatabase(this);
        // Kept open for the activity's life so onCardRendered can save through it; it is closed in
        // onDestroy.
        database.open();
        
        settings = new AppSettings(this);
        settings.open();
        
        goOnlineSwitch = (Switch)findViewById(R.id.switchGoOnline);
        goOnlineSwitch.setOnCheckedChangeListener(new GoOnlineSwitchListener(this));
        
        // A device without an NFC adapter gets an error dialog, but the screen stays open.
        nfcEnabled = initialiseNfc();
        if (!nfcEnabled) {
            DialogHelper.showMessage(this, "NFC Error", "Something went wrong when initialising the phone to read physical cards.");
        }
        
        // Need location!
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            // Request code 2 must match onRequestPermissionsResult. When permission has to be
            // requested, that path sets the switch and processes the launching intent.
            startLocationUpdates();
            // Runs only once location is settled, because processIntent reads the switch to choose
            // between sync and plain read.
            goOnlineSwitch.setChecked(Preferences.isGoOnlineEnabled(this));
            processIntent();
        }

    }
    
    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
		
        // The null check skips the block once the database has been cleared; any exception while
        // closing is ignored so destruction carries on.
        if(database != null)
        	try {
                database.close();
	        	
	        	database = null;
	        	settings.close();
	        	settings.close();
        	} catch (Exception e) {
        		
        	}
    }
    
    @Override 
    public void onResume() { 
    	super.onResume();
    	
        Log.d("NFC_1", "onResume started...");
        
        // NFC
        if(nfcEnabled || intentFilters != null) {
        	try {
                Log.d("NFC_1", "nfcEnabled - check NFC device settings...");
                
                //check that device has an NFC capability
                NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                if (nfcManager.getDefaultAdapter() == null) {
                    DialogHelper.showConfirmDialog(this, "NFC Not Available",
                            "NFC connectivity is not available on this device.",
                            "OK", new NfcUnavailableListener(this), null, null, null);
                } else {

                    // Ensure that the NFC device is enabled
                    nfcEnabled = nfcManager.getDefaultAdapter().isEnabled();

                    if (!nfcEnabled) {
                        //Display an error message and explain need for NFC to be enabled
                        DialogHelper.showMessage(this, "NFC Disabled", "NFC connectivity is currently disabled.\n\n" +
                                "Please enable NFC from the Settings menu to allow the reading of smartcards.");
                        // Also clears the app-wide flag; with the local flag false, onPause skips
                        // disabling dispatch.
                        AppMain.nfcEnabled = false;
                    } else {
                        // IMPORTANT! All other NFC initialisation takes place in the initialiseNfc method
                        Log.d("NFC_1", "nfcEnabled - all good - enableForegroundDispatch...");
                        // Because the pending intent targets this class with SINGLE_TOP, a tag
                        // seen while this screen is in front is delivered through onNewIntent.
                        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);

                        // Location is restarted only on this branch, that is, only when NFC is
                        // present and enabled.
                        if(locationPaused) startLocationUpdates();
                    }
                }
        	} catch(Exception e) {
        		// Any failure turns NFC use off for this pass, so onPause then skips
        		// disableForegroundDispatch.
        		nfcEnabled = false;
        	}
        }
    }
    
    @Override
	public void onPause() {
    	super.onPause();
    	
    	Log.d("LOC_NFC", "pauseLocationServices");
    	
        //Pause any location services
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            locationPaused = true;
            Log.d("LOC_NFC", "pauseLocationServices - updates paused...");
        }
        
        // Mirrors the enable in onResume, and runs only while the flag says dispatch was turned
        // on.
        if(nfcEnabled) {
        	nfcAdapter.disableForegroundDispatch(this);
        }  
    }
    
	private boolean initialiseNfc() {
		Log.d("NFC_1", "initialiseNFC started...");
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		
		if (nfcAdapter == null){
	    	return false;
	    }
		
    	// Targets this same class with FLAG_ACTIVITY_SINGLE_TOP so that dispatched tags reuse the
    	// running instance.
    	pendingIntent = PendingIntent.getActivity(this, 0,
    		new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    	 
    	IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        	 
        try {
        	// The wildcard MIME type makes the NDEF filter match any NDEF payload type.
        	ndef.addDataType("*/*");
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
        	// Returning false here leaves intentFilters and techLists null.
        	return false;
        }

        intentFilters = new IntentFilter[] { ndef };
    	techLists = new String[][] { new String[] { IsoDep.class.getName() } };
    	
    	Log.d("NFC_1", "initialiseNFC finished ok...");

    	return true;
	}
	
	@Override
	public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	    // Only request code 2, the one used in onCreate, is handled; other codes are ignored.
	    switch (requestCode) {
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // permission was granted
	                startLocationUpdates();
	            }
	            // Runs whether permission was granted or denied, so the launching intent is still
	            // processed, just without location.
	            goOnlineSwitch.setChecked(Preferences.isGoOnlineEnabled(this));
	            processIntent();
	            return;
	        }

	    }
	}	
	
	@SuppressLint("MissingPermission")
	private boolean startLocationUpdates() {
		Log.d("LOC_NFC","startLocationUpdates");
		
        try {
    	 	//Get all the location services
    	    if(locationManager == null) {
    	    	// Obtained once and reused on later restarts.
    	    	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	    }
    	 
    	    //Check to see whether GPS is enabled
    	    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	    
    	    //Check to see whether Network is enabled
    	    boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	    
    	    //Both GPS and Network must be enabled to continue
    	    if(gpsEnabled && networkEnabled)
    	    {
    	    	//GPS is enabled and therefore we need to start GPS location updates
    	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
    	    	
    	    	locationPaused = false;
    	    	
                Log.d("LOC_NFC","startLocationUpdates - updates started...");
    	    	
    	    	return true;
    	    }
        } catch (SecurityException e)
        {
            //Location permission missing - no updates
        }
	    
	    // Returns false when a provider is off or permission is missing; latitude and longitude
	    // then keep their earlier values.
	    return false;
	}
	
	 /* ***********************************************************************
     * Use this to display progress or update a progress value
     * ***********************************************************************/
    public final void showProgress(String message) {
        // Does nothing once the activity is finishing or destroyed, so no dialog is attached to a
        // closing window.
        if (this.isActivityActive()) {
            // An absent or dismissed dialog is replaced with a new spinner; one that is already
            // showing just gets the new message.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(message);
                progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                progressDialog.show();
            } else {
                progressDialog.setMessage(message);
            }
        }
    }

    /* ***********************************************************************
     * Use this to hide progress meter
     * ***********************************************************************/
    public final void hideProgress() {
        // The reference is kept after dismissal, so the next showProgress sees it is not showing
        // and builds a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
	
	@Override
    public void onNewIntent(Intent intent) {      
        Log.d("NFC_1", "onNewIntent fired...");
        // Needed because processIntent reads getIntent; without it the original launch intent
        // would be processed again.
        setIntent(intent);

        //Process the Intent
        processIntent();
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void processIntent() {
		Intent intent = this.getIntent();
		String action = intent.getAction();

		// Intents with any other action, such as a plain launch, are ignored.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Log.d("NFC_1", "Process NFC intent...");
			
			// The switch state at the moment the tag arrives decides the path.
			if (goOnlineSwitch.isChecked()) {
                syncError = "";
                syncing = true;
                offlineRead = false;

                // The sync host URL and key come from app-wide settings; the outcome is handled by
                // a SyncCardListener.
                new SmartCardAPI(this).SyncCard(new SyncCardListener(this), intent, new CSCSSyncHost(AppMain.syncHostUrl, AppMain.syncHostKey), new CSCSMetadata());
			} else {
	            syncing = false;
	        	offlineRead = false;
	            
	            //Let's just read the card from the tag
	            new SmartCardAPI(this).ReadCard(new ReadCardListener(this), new ReadCardTaskParams(intent, new CSCSMetadata()));
	        }
        }
	}
	
    /**
     * A null title becomes "Unknown Card" and a null message becomes the fixed not-recognised
     * text; nothing is shown once the activity is no longer active.
     */
    final void showMessage(String title, String message) 
    {
    	if(this.isActivityActive()) {
    		if (message == null) {
    			DialogHelper.showMessage(this, title == null ? "Unknown Card" : title , "This card was not recognised.");
    		} else {
    			DialogHelper.showMessage(this, title == null ? "Unknown Card" : title , message); 
    		}
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final boolean isActivityActive() {
        // isDestroyed exists only from API 18, so older versions check isFinishing alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!isDestroyed() && !this.isFinishing()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (!this.isFinishing()) {
                return true;
            } else {
                return false;
            }
        }
    }
}

/*
 * Serves as the dashboard screen of a card reader app. It scans a QR code, checks it through
 * SmartCardAPI, and either shows the rendered card or caches the swipe for later. Scan results
 * arrive in onActivityResult, which hands the scanned string to an asynchronous ReadCardByQRCode
 * call. The static onQrCode* and onCardRendered methods then take the outcome, saving reads to
 * CardDatabase and starting the next screen. They share state through the activity: cardData is
 * set before rendering and read back by saveCardRead, and the latest latitude/longitude are copied
 * into each read. The indicator rows show counts of cached swipes by status; these are refreshed
 * on resume and whenever the offline QR schedule broadcast arrives.
 */
package quaveria.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;
import quaveria.exceptions.CardReadException;
import quaveria.global.AppMain;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.reader.database.AppSettings;
import quaveria.reader.database.CachedSwipe;
import quaveria.reader.database.CardDatabase;
import quaveria.task.BrandingTask;
import quaveria.util.CardDataParser;
import quaveria.util.RenderPackFiles;
import quaveria.util.RenderPackLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.card.AppUtils;
import app.card.CardImageSaver;
import app.card.DialogHelper;

import rpl.android.cscs.common.AdvertActivity;
import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.SmartCardAPIConfig;
import rpl.android.smartcard.api.enums.enumCardReadSwipeType;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.cscs.ThirdPartyAppletData;
import rpl.android.smartcard.metadata.cscs.CSCSMetadata;

/**
 * Receives GPS fixes through LocationListener; OnTaskCompleted is how the branding task reports
 * back, through onTaskCompleted.
 */
public class QuaveRiaReaderActivity extends Activity implements LocationListener,
														OnTaskCompleted {
	/**
	 * Created lazily by startLocationUpdates. While it is null, onPause has nothing to remove and
	 * leaves locationPaused unchanged.
	 */
	LocationManager locationManager;

	private TextView pendingCountView;
	private TextView unreadCountView;
	private TextView rejectedCountView;

	private TableRow unreadRow;
	private TableRow pendingRow;
	private TableRow rejectedRow;

	private TableRow inflaterRow1;
	private TableRow inflaterRow2;

	private ImageView dashboardImage;

	/**
	 * Opened in onCreate and closed in onDestroy. Every count, duplicate check, cached swipe and
	 * saved read in this class goes through it.
	 */
	private CardDatabase cardCacheDb;
	/**
	 * Holds third-party applet XML, each row keyed by the id that insertCardRead returned for the
	 * card read it came with.
	 */
	private AppSettings appletStore;

	/**
	 * Stays set to the id read back from preferences in onCreate, so it is the same value on every
	 * launch once generated.
	 */
	private String deviceId;
	private SharedPreferences prefs;

	/**
	 * Both stay 0.0 until the first fix reaches onLocationChanged. They are copied into each QR
	 * request's cardReadInfo and saved as floats with each card read.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Set by onQrCodeAccepted before rendering starts. saveCardRead relies on it, after
	 * onCardRendered has filled in CardFront and CardBack.
	 */
	QuaveRiaData cardData;

	/**
	 * One dialog is reused while it is showing. showProgress creates a new one only when none is
	 * visible.
	 */
	private ProgressDialog progressDialog;

	// AsyncTasks
	private BrandingTask brandingTask;
	
	/**
	 * Set by onActivityResult so that onResume does not launch the scanner again when returning
	 * from it, even though the launch intent still carries EXTRA_SCAN_A_QR_CODE.
	 */
	private boolean resultReceived = false;
	
    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so counts
     * refresh only while the activity is started.
     */
    ScheduleCompletedReceiver receiver = new ScheduleCompletedReceiver(); 

	/**
	 * Set when onPause removes location updates. onResume checks it to restart them.
	 */
	boolean locationPaused = false;

	/**
	 * Handles the local broadcast sent when the offline QR code schedule finishes. The pending,
	 * rejected and unread counts may have changed by then, so they are reloaded.
	 */
	private final class ScheduleCompletedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {

			String action = intent.getAction();	    	
			switch(action){
			case "BROADCAST_ACTION_ALL_OFFLINE_QRCODE_SCHEDULE_COMPLETED":
				Log.d("CACHE", "Received broadcast " + action);
				refreshCounts();
				break;
			}
		}
	}

	// Answer to the location services prompt; optionally opens the location settings
	static void onLocationPromptAnswered(QuaveRiaReaderActivity activity, DialogInterface dialog,
			CheckBox checkBox, boolean openSettings) {
		// The checkbox means "do not ask again", so its inverse is stored. A ticked box stops
		// showLocationPrompt from showing this dialog again and makes it show a toast instead.
		Preferences.setAskForLocation(activity, !checkBox.isChecked());
		if (openSettings) {
			activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		}
		dialog.dismiss();
	}

	static void saveDeviceName(QuaveRiaReaderActivity activity, String deviceName) {
		Preferences.setDeviceName(activity, deviceName);
	}

	static void reportError(QuaveRiaReaderActivity activity, String errorMessage, Exception e) {
		activity.showErrorDialog(errorMessage, e);
	}

	// The card images have been rendered: store the read and show the card
	static void onCardRendered(QuaveRiaReaderActivity activity, AsyncTaskResult taskResult,
			QuaveRiaData data, enumCardReadMethod readMethod, String qrCodeString) {
		// The task result for a render call is expected to be a RenderCardTaskResult. Its two
		// images are attached to the card data that saveCardRead stores.
		RenderCardTaskResult renderResult = (RenderCardTaskResult) taskResult.getResult();
		data.CardFront = renderResult.CardFront;
		data.CardBack = renderResult.CardBack;

		// A gallery save failure is only reported to Raygun. The read is still stored and
		// displayed.
		if (Preferences.saveToGalleryEnabled(activity)) {
			try {
				CardImageSaver.saveCardImages(activity, data.CardFront, data.CardBack, data.CSCSRegNo);
			} catch (Exception e) {
				RaygunClient.Send(new Throwable("Unable to save a card read image to the device's gallery. See inner exception for more info.",
						e));
			}
		}

		// id is assigned only inside the try; the catch branch returns, so id is always set when
		// the intent below is built.
		long id;
		try {
			id = activity.saveCardRead(readMethod, qrCodeString);
		} catch (Exception e) {
			activity.showErrorDialog("Exception raised when saving a new online QR code read to the local db. See inner exception...",
					e);
			return;
		} finally {
			activity.showProgress(false, null, 0);
		}

		// The display screen gets the new row id. The flags mark that it came straight from a card
		// read, and whether the app was offline at the time.
		Intent intent = new Intent(activity, TabbedDisplayActivity.class);
		intent.putExtra("cardID", id);
		intent.putExtra("syncError", "");
		intent.putExtra("fromCardRead", true);
		intent.putExtra("offlineRead", !Preferences.isOnline(activity));
		activity.startActivity(intent);
	}

	static void onQrCodeRejected(QuaveRiaReaderActivity activity, ReadCardByQRCodeTaskResult result) {
		activity.showProgress(false, "", 0);
		// The server's rejection text is placed between the localized body and a trailing blank
		// line.
		String message = activity.getString(R.string.qrcode_rejected_server_rejected_ui_body) + "\r\n\r\n"
				+ result.rejectedMessage + "\r\n\r\n";
		DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_server_rejected_ui_title), message);
	}

	// The server accepted the QR code: parse the card data and render the card images
	static void onQrCodeAccepted(QuaveRiaReaderActivity activity, ReadCardByQRCodeTaskResult result,
			String qrCodeString) {
		// Moves the progress bar to 80, which is past the 20 set when the QR code check began.
		activity.showProgress(true, "Preparing card image...", 80);
		// A null result means the returned card data could not be parsed. The error dialog then
		// hides the progress bar and reports the failure.
		QuaveRiaData data = CardDataParser.parse(result.CardData, result.Metadata);
		if (data == null) {
			activity.showErrorDialog("Unable to process the card data returned by the MSW server.", null);
		} else {
			enumCardReadMethod readMethod = enumCardReadMethod.QRCODE;
			if (data != null) {
				activity.cardData = data;
				// Rendering needs the render pack and the metadata's render fields.
				// RenderCardCallback carries the data, read method and QR string through to
				// onCardRendered.
				RenderPack renderPack = RenderPackLoader.load(activity);
				SmartCardAPI api = new SmartCardAPI(activity);
				HashMap<String, String> renderData = result.Metadata.GetRenderData(result.CardData);
				api.RenderCard(new RenderCardCallback(activity, data, readMethod, qrCodeString),
						new RenderCardTaskParams(renderData, renderPack));
			}
		}
	}

	// The QR code could not be checked online: cache the swipe and show the offline screen
	static void onQrCodeCachedOffline(QuaveRiaReaderActivity activity, ReadCardByQRCodeTaskResult result,
			ReadCardByQRCodeTaskParams params) throws CardReadException {
		// The message tells a forced offline mode apart from a failed server check; both go on to
		// cache the swipe.
		activity.showProgress(true,
				AppMain.offlineMode ? "Offline mode has been activated." : "Unable to check QR with server at this time.", 90);
		// cacheSwipe wraps database exceptions itself, and any id of zero or less, such as -1 from
		// a failed insert, is turned into a CardReadException here. Either way, the offline screen
		// is never opened without a stored row.
		long id = activity.cacheSwipe(result, params);
		if (id <= 0) {
			throw new CardReadException("An attempt to write a cached swipe to the local DB failed with -1.");
		}
		Intent intent = new Intent(activity, QRCodeReadOfflineActivity.class);
		intent.putExtra("QRCodeCacheID", id);
		// The offline screen is given only the member details carried in the QR code, since no
		// full card data is available.
		intent.putExtra("EXTENDED_OFFLINE_QRCODE_CARDHOLDER_FULL_NAME", result.qrCodeMemberInfo.fullName);
		intent.putExtra("EXTENDED_OFFLINE_QRCODE_REG_NO", result.qrCodeMemberInfo.cscsNumber);
		intent.putExtra("EXTENDED_OFFLINE_QRCODE_SCHEME_NAME", result.qrCodeMemberInfo.scheme);
		activity.startActivity(intent);
	}

	static void onQrCodeUnknown(QuaveRiaReaderActivity activity) {
		activity.showProgress(false, "", 100);
		DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_unknown_ui_title),
				activity.getString(R.string.qrcode_rejected_unknown_ui_body));
	}

	static void onQrCodeExpired(QuaveRiaReaderActivity activity) {
		activity.showProgress(false, "", 100);
		// When no clock difference was flagged, the plain expiry message is shown.
		if (!Preferences.timeDifferenceDetected) {
			DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_expired_ui_title),
					activity.getString(R.string.qrcode_rejected_expired_ui_body));
		} else {
			// The device clock differs from the server, so offer the date and time settings
			Preferences.timeDifferenceDetected = false;
			DialogHelper.showConfirmDialog(activity, activity.getString(R.string.qrcode_rejected_expired_ui_title),
					activity.getResources().getString(R.string.qrcode_rejected_expired_ui_body_time_diff_detected),
					activity.getResources().getString(R.string.btn_goto_my_date_time_settings),
					new DateTimeSettingsListener(activity), "Close", new CloseDialogListener(activity), null);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle("Dashboard");

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		this.setContentView(R.layout.main_front_screen);

		// init page components
		dashboardImage = (ImageView) this.findViewById(R.id.main_dashboard_image);

		unreadRow = (TableRow) this.findViewById(R.id.unread_indicator_table_row);
		unreadCountView = (TextView) this.findViewById(R.id.unread_stats_count);
		unreadRow.setOnClickListener(new UnreadClickListener(this));
		
		pendingRow = (TableRow) this.findViewById(R.id.pending_indicator_table_row);
		pendingCountView = (TextView) this.findViewById(R.id.pending_stats_count);
		pendingRow.setOnClickListener(new PendingClickListener(this));
		
		rejectedRow = (TableRow) this.findViewById(R.id.rejected_indicator_table_row);
		rejectedCountView = (TextView) this.findViewById(R.id.rejected_stats_count);
		rejectedRow.setOnClickListener(new RejectedClickListener(this));
		
		inflaterRow1 = (TableRow) this.findViewById(R.id.indicator_inflater_row1);
		inflaterRow2 = (TableRow) this.findViewById(R.id.indicator_inflater_row2);

		// The reader, station and device ids are each generated once as random UUIDs and kept in
		// private preferences across launches.
		prefs = getSharedPreferences("CSCSReaderPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains("readerid")) {
			String readerId = UUID.randomUUID().toString();
			editor.putString("readerid", readerId);
		}

		if (!prefs.contains("stationid")) {
			String stationId = UUID.randomUUID().toString();
			editor.putString("stationid", stationId);
		}

		if (!prefs.contains("deviceid")) {
			deviceId = UUID.randomUUID().toString();
			editor.putString("deviceid", deviceId);
		}

		// commit writes synchronously, so the ids exist before deviceId is read back below.
		editor.commit();

		// When the id was just generated, the stored value and the default are the same. Otherwise
		// the stored id replaces the null field.
		deviceId = prefs.getString("deviceid", deviceId);

		cardCacheDb = new CardDatabase(this);

		appletStore = new AppSettings(this);

		// Both stores stay open for the life of the activity, because the receiver, onResume and
		// the read callbacks all use them.
		cardCacheDb.open();
		appletStore.open();

		// Get the location manager and check GPS is enabled. if not, show a
		// prompt in the UI to enable it..
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request code 2 is the one onRequestPermissionsResult handles. Location starts there
			// if the user grants the permission.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 2);
		} else {
			// Permission granted, commence Location updates...
			if (!startLocationUpdates()) {
				showLocationPrompt();
			}
		}

		// AppMain.brandingChecked is shared through AppMain, so branding is checked at most once
		// while that flag stays true, not on every onCreate.
		if (!AppMain.brandingChecked) {
			// onTaskCompleted passes downloaded images to this callback, so it must be set before
			// the task can finish.
			Preferences.brandingCallback = new LocationCallback(this);

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			boolean isWifiConn = false, isMobileConn = false;
			if (networkInfo != null)
				isWifiConn = networkInfo.isConnectedOrConnecting();

			// Only a non-null active network that is connected or connecting leads to a branding
			// download and a render pack refresh.
			if (isWifiConn || isMobileConn) {
				brandingTask = new BrandingTask(this, AppMain.brandingUrl, Preferences.getStoredBranding(this));
				brandingTask.execute(new String[] { "" });
				// the render pack the card images are drawn with is brought up to date too
				RenderPackLoader.refresh(this);
			}

			AppMain.brandingChecked = true;
		}

		if (!Preferences.advertsHidden(this)) {

			// Request code 0 returns to the advert case of onActivityResult, which stores whether
			// adverts should stay hidden.
			startActivityForResult(new Intent(this, AdvertActivity.class), 0);
		}

		// must ask to set the device name (for logging purposes) in the log UI
		if (Preferences.getDeviceName(this) == null) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			EditText editText = new EditText(this);

			editText.setText(AppUtils.getDeviceName());
			editText.setMaxLines(1);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			editText.setLayoutParams(layoutParams);

			alertDialogBuilder.setView(editText);

			alertDialogBuilder.setMessage("Please set a friendly device name (max 30 characters). Can be updated later in Options.")
					.setTitle("Set a Friendly Device Name").setPositiveButton("OK",
							new DeviceNameListener(this, editText));

			alertDialogBuilder.show();

		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Database close errors are ignored because the activity is being destroyed anyway.
		// cardCacheDb is nulled once closed.
		if (cardCacheDb != null)
			try {
				cardCacheDb.close();
				cardCacheDb = null;
				appletStore.close();
				appletStore.close();
			} catch (Exception ex) {
			}
	}

	@Override
	public void onResume() {

		super.onResume();

		// A caller can open this screen with EXTRA_SCAN_A_QR_CODE set to jump straight to the
		// scanner.
		boolean bStartScan = getIntent().getBooleanExtra("EXTRA_SCAN_A_QR_CODE", false);

		// Once any activity result has arrived, resumes take the dashboard branch even if the
		// launch intent still asks for a scan.
		if (!resultReceived && bStartScan) {
			resultReceived = false;
			startQrScan();
		} else {
			// The dashboard branch reloads counts, since reads may have changed while away, and
			// hides any progress dialog left from a finished read.
			refreshCounts();
			showProgress(false, "", 0);
			
			if (locationPaused) {
				startLocationUpdates();
			}
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Log.d("CACHE", "registered receiver");
		IntentFilter filter = new IntentFilter("BROADCAST_ACTION_ALL_OFFLINE_QRCODE_SCHEDULE_COMPLETED");
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		Log.d("CACHE", "Unregistered receiver");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d("LOC_QR", "pauseLocationServices");
		if (locationManager != null) {
			// Updates are stopped while the activity is not in front. locationPaused makes
			// onResume restart them.
			locationManager.removeUpdates(this);
			locationPaused = true;
			Log.d("LOC_QR", "pauseLocationServices - updates paused...");
		}
	}

	// Set the tableRow visibility / text values
	private void refreshCounts() {

		// Rejected
		long rejectedCount = cardCacheDb.countByStatus(enumCachedSwipeStatus.REJECTED);

		// Each indicator row is hidden when its count is zero.
		rejectedRow.setVisibility(rejectedCount > 0 ? TableRow.VISIBLE : TableRow.GONE);
		rejectedCountView.setText(Long.toString(rejectedCount));

		// Pending
		long pendingCount = cardCacheDb.countByStatus(enumCachedSwipeStatus.PENDING);

		pendingRow.setVisibility(pendingCount > 0 ? TableRow.VISIBLE : TableRow.GONE);
		pendingCountView.setText(Long.toString(pendingCount));

		// Unread
		long unreadCount = cardCacheDb.countUnread();

		unreadRow.setVisibility(unreadCount > 0 ? TableRow.VISIBLE : TableRow.GONE);
		unreadCountView.setText(Long.toString(unreadCount));

		// get the indicator rows currently visible
		int totalIndicators = 0;
		// Counts how many indicator rows are visible, from 0 to 3.
		totalIndicators = rejectedCount > 0 ? totalIndicators + 1 : totalIndicators;
		totalIndicators = pendingCount > 0 ? totalIndicators + 1 : totalIndicators;
		totalIndicators = unreadCount > 0 ? totalIndicators + 1 : totalIndicators;

		// The filler rows pad out the table when few indicators show. With rejected=2, pending=0,
		// unread=5 the total is 2: row1 shows and row2 hides. With one indicator both show; with
		// three, or with none, neither shows.
		inflaterRow1.setVisibility(totalIndicators > 0 && totalIndicators < 3 ? TableRow.VISIBLE
				: TableRow.GONE);

		inflaterRow2.setVisibility(totalIndicators == 1 ? TableRow.VISIBLE : TableRow.GONE);

		// The dashboard image appears only when all three counts are zero, the same case in which
		// both filler rows are hidden.
		dashboardImage
				.setVisibility(rejectedCount == 0 && pendingCount == 0 && unreadCount == 0 ? TableRow.VISIBLE
						: TableRow.GONE);

	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("LOC_QR", "onLocationChanged - [" + String.valueOf(location.getLatitude()) + "],[" + String.valueOf(location.getLongitude()) + "]");
		
		if (location != null) {
			// Keeps only the latest fix. Reads taken before any fix carry 0.0 for both values.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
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

	/**
	 * Returns true only when the GPS and network providers are both enabled and the request
	 * succeeds. A disabled provider or a SecurityException returns false, and callers then show
	 * the location prompt.
	 */
	private boolean startLocationUpdates() {
		Log.d("LOC_QR", "startLocationUpdates");
		boolean result = false;
		
		try {
			if (locationManager == null) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				// Asks for GPS fixes at most every 1000 ms, or after 1 metre of movement,
				// delivered to onLocationChanged.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
				locationPaused = false;
				Log.d("LOC_QR", "startLocationUpdates - updates started...");
				result = true;
			}
		} catch (SecurityException se) {

		}

		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Matches the request code used in onCreate.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, commence Location updates...
					if (!startLocationUpdates()) {
						showLocationPrompt();
					}
				} else {
					Toast.makeText(QuaveRiaReaderActivity.this,
							"You need to grant location permission so card read locations can be passed back to the cardholder",
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}
	
	private void showLocationPrompt() {
		// A ticked "do not ask again" box is saved by onLocationPromptAnswered and ends the dialog
		// here, leaving only a toast.
		if (Preferences.shouldAskForLocation(this)) {

			View checkBoxView = View.inflate(this, R.layout.dialog_check_box_addon, null);
			CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.do_not_ask_again_checkbox);

				// Both listeners receive the checkbox so its state is saved whichever button is
				// pressed.
				DialogHelper.showConfirmDialog(this, "Location Services Disabled",
						"Would you like to activate Location services to improve the information captured for card reads",
						"Yes", new EnableLocationListener(
								this, checkBox), "No Thanks", new SkipLocationListener(this,
								checkBox), checkBoxView);
		} else {

			DialogHelper.showToast(this, "Activate Location Services to capture more card read information", true);
		}
	}

	/*************************************************************************************************
	 * SCAN A CARD WITH YOUR PHONE CAMERA !!!
	 *************************************************************************************************/
	public void onClickReadMSWQRCode(View view) {
		
		// Scan results come back through onActivityResult.
		startQrScan();
	}

	private void showErrorDialog(String errorMessage, Exception e) {

		// The progress dialog is hidden before the error dialog appears. The error is sent to
		// Dalrevex together with the inner exception when one is given.
		showProgress(false, "", 100);

		if (e != null) {
			RaygunClient.Send(new Throwable(errorMessage + " See inner exception for more detail.",
					e));
		} else {
			RaygunClient.Send(new Throwable(errorMessage));
		}

		DialogHelper.showMessage(this, "Something went wrong...",
				"An unexpected error occurred when processing this QR code.\n\nYour problem has been automatically reported.\n\nPlease try again later.");
	}

	private long cacheSwipe(ReadCardByQRCodeTaskResult result,
			ReadCardByQRCodeTaskParams params) throws CardReadException {

		// A cached swipe starts as PENDING with no sync attempts. It then counts toward the
		// pending row in refreshCounts.
		CachedSwipe cardRead = new CachedSwipe();

		cardRead.cscsNumber = result.qrCodeMemberInfo.cscsNumber;
		cardRead.fullName = result.qrCodeMemberInfo.fullName;
		cardRead.qrCodeString = result.qrCodeString;
		// Stored as epoch milliseconds from the device clock, the moment the swipe is cached.
		cardRead.swipeTime = System.currentTimeMillis();
		cardRead.syncAttempts = 0;
		cardRead.cardReadInfo = params.cardReadInfo;
		cardRead.status = enumCachedSwipeStatus.PENDING;

		long id = 0;

		try {
			id = cardCacheDb.insertCachedSwipe(cardRead);
		} catch (Exception e) {
			// Database errors are wrapped so callers deal with CardReadException only. The
			// returned id is not checked here, which is why onQrCodeCachedOffline rejects ids of
			// zero or less.
			throw new CardReadException("Failed to write cached swipe to local DB.", e);
		}

		return id;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Set for every result, adverts included, so that onResume stops auto-starting a scan.
		resultReceived = true;

		switch (requestCode) {

			// Advert page
			case 0:
				try {
					// A null intent or missing extras throws inside the try.
					Bundle extras = intent.getExtras();
					boolean hideallads = extras.getBoolean("hideadverts");
					Preferences.setAdvertsHidden(this, hideallads);
				} catch (Exception e) {
					// A missing result from the advert page is ignored
				}
				
				break;
				
			// QR code scanner
			case 49374:
				
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				
				if (scanResult != null) {
					
					String result = scanResult.getContents();
					if (result != null) {
						
						if (result == null) {
							DialogHelper.showMessage(this, "QR Code Empty", "QR code is empty.");
						} else if (cardCacheDb.isQrCodeAlreadyRead(result)) {
							DialogHelper.showMessage(this, "QR Code Already Read", "This QR code has already been read on this device. Please ask the cardholder to refresh the QR code before trying again.");
						} else {
							// Progress starts at 20. Later handlers move it to 80, 90 or 100, or
							// hide it.
							showProgress(true, "Checking QR code with the server.\n\nPlease wait...", 20);

							ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(new CSCSMetadata(), result);
							// When AppMain.offlineMode is set the API is told to skip the server,
							// and the result takes the cached offline path.
							params.forceOfflineMode = AppMain.offlineMode;
							params.cardReadInfo.locationName = "ACME";
							
							String readerName = Preferences.getDeviceName(this);
							
							// An unset device name is sent as an empty string rather than null.
							params.cardReadInfo.readerName = readerName == null ? "" : readerName;
							// Whatever fix was last received is sent, or 0.0 when none has come in
							// yet.
							params.cardReadInfo.longitude = longitude;
							params.cardReadInfo.latitude = latitude;
							params.cardReadInfo.cardReadSwipeType = enumCardReadSwipeType.READ;
							params.cardReadInfo.cardReadSwipeDateTime = new Date();
							params.metadata = new CSCSMetadata();
		
							// The API key and service node are written to SmartCardAPIConfig
							// before each SmartCardAPI instance is created.
							SmartCardAPIConfig.SetString(SmartCardAPIConfig.Setting.APIKEY, AppMain.apiKey, this);
							SmartCardAPIConfig.SetString(SmartCardAPIConfig.Setting.SERVICENODE, AppMain.serviceNode, this);
		
							SmartCardAPI api = new SmartCardAPI(this);
		
							// Read the AppletList by QRCode, method accepts a
							// ReadCardByQRCodeTaskResult object, call back
							// is processed
							// asynchronously
							api.ReadCardByQRCode(new QrReadCallback(this, result, params), params);
						}
					}
				}
				
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == R.id.optListCards) {

			// Marks this activity's result as OK before moving to the chosen screen.
			setResult(RESULT_OK);

			openSwipesList();

		} else if (menuItem.getItemId() == R.id.optOptions) {

			setResult(RESULT_OK);

			startActivity(new Intent(this, OptionsActivity.class));

		} else if (menuItem.getItemId() == R.id.optAbout) {

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.about);

			final TextView tvJSONLink = (TextView) dialog.findViewById(R.id.tvTandCsLink);

			tvJSONLink.setOnClickListener(new TermsClickListener(this));

			// Service node and URL are shown only in debug mode.
			if (AppMain.isDebugMode()) {
				// Display the service details
				TextView tvServPrefix = (TextView) dialog.findViewById(R.id.tvAboutInfoURL);
				tvServPrefix.setText(AppMain.serviceNode + "\n" + AppMain.serviceUrl);

				tvServPrefix.setVisibility(View.VISIBLE);
			}

			TextView tvVersion = (TextView) dialog.findViewById(R.id.tvVersion);

			TextView tvSyncDate = (TextView) dialog.findViewById(R.id.tvRenderPackLastSync);

			PackageInfo pInfo;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				tvVersion.setText("Version : " + version);
			} catch (final PackageManager.NameNotFoundException e) {
			}

			// The sync date and size come from the stored render pack file. Size is shown only
			// when a date exists and the size is above zero.
			Date renderPackLastSyncDate = RenderPackFiles.getLastModified(this,
					"cscs_renderpack.dat");

			if (renderPackLastSyncDate != null) {
				tvSyncDate.setText("Last Sync: "	+ DateFormat
								.format("dd-MMM-yyyy  k:mm:ss", renderPackLastSyncDate));

				TextView tvRenderPackFileSize = (TextView) dialog.findViewById(R.id.tvRenderPackFileSize);

				long fileSize = RenderPackFiles.getFileSize(this,	"cscs_renderpack.dat");

				if (fileSize > 0) {
					tvRenderPackFileSize.setText("Size: " + String.valueOf(fileSize) + " bytes");
				}
			}

			// Width and height are set to MATCH_PARENT from a copy of the dialog's window
			// attributes, and applied once the dialog is shown.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

			dialog.setTitle("About");
			dialog.show();
			dialog.getWindow().setAttributes(layoutParams);
		}

		return true;
	}

	final void openSwipesList() {

		Intent i = new Intent(this, SwipesListActivity.class);
		startActivity(i);
	}

	private long saveCardRead(enumCardReadMethod readMethod, String qrCodeString) {

		// Date.getTime gives epoch milliseconds, so the default time zone does not change the
		// stored value.
		long readDate = Calendar.getInstance(TimeZone.getDefault()).getTime().getTime();

		// A 90x60 thumbnail of the card front is made without filtering and saved beside the full
		// images.
		Bitmap photoSmall = Bitmap.createScaledBitmap(cardData.CardFront, 90, 60, false);

		// The qualification and test lists are copied into arrays in order; empty lists give empty
		// arrays.
		String[] quals = new String[cardData.Qualifications.size()];

		for (int i = 0; i < cardData.Qualifications.size(); i++)
			quals[i] = cardData.Qualifications.get(i);

		String[] tests = new String[cardData.Tests.size()];

		for (int i = 0; i < cardData.Tests.size(); i++)
			tests[i] = cardData.Tests.get(i);

		// The new row keeps the read method and QR string, so the same QR code is later found by
		// isQrCodeAlreadyRead. The returned id links the applets below and is passed to the
		// display activity.
		long id = cardCacheDb.insertCardRead(cardData.SerialNo, cardData.Title,	cardData.Initial,
				cardData.Surname, readDate, cardData.CSCSRegNo,	cardData.CardFront, photoSmall,
				cardData.CardBack, cardData.Type, (float) latitude,
				(float) longitude, cardData.ExpiryDate, false, false, cardData.IssuedBy,
				cardData.PrintDate, quals, tests, cardData.Foil, cardData.Top, cardData.Bottom, "",
				cardData.Env, true, readMethod, qrCodeString, 0);

		// Save any third party applets
		for (int i = 0; i < cardData.ThirdPartyApplets.size(); i++) {
			// Each third-party applet is stored under the new read's id, in list order.
			ThirdPartyAppletData shopApp = cardData.ThirdPartyApplets.get(i);
			appletStore.insertApplet(id, shopApp.get_appletName(), shopApp.get_xml());
		}

		return id;
	}

	public final void showProgress(boolean show, String message, int progress) {

		if (show) {

			// An open dialog is updated in place; the primary and secondary progress bars are set
			// to the same value.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setMessage(message);
				progressDialog.setProgress(progress);
				progressDialog.setSecondaryProgress(progress);

			} else {

				// A new dialog is created whenever none is showing. It shows the message but keeps
				// its default progress, so the passed value applies only from the next update.
				progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(message);
				progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
				progressDialog.show();
			}
		} else {

			// Dismissing keeps the reference; the next show sees it is not showing and builds a
			// new one.
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
	

	@Override
	public void onTaskCompleted(final String tag) {
		// Only the branding tag is handled. Images are passed on only when the task reports no
		// error and at least one image.
		if (tag.equals("GetBrandingTask")) {

			if (brandingTask.error == null) {

				String[] images = brandingTask.images;

				if (images != null && images.length > 0) {
					Preferences.brandingCallback.updateBrandingImages(images);
				}
			}
		}
	}

	private void startQrScan() {
		// Create a QR scanner helper object.
		IntentIntegrator helper = new IntentIntegrator(this);
		// Restricts the scan to QR codes and uses this app's own capture screen.
		helper.setPrompt("Keep your device still to read the QR code");
		helper.setCaptureActivity(QRCodeCaptureActivity.class);
		helper.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);

		// Start the scan, taking user to the QR scanner screen.
		helper.initiateScan();
	}
	
	public void onClickNFCRead(View view) {
		// NFC reads run entirely in their own activity; this screen only starts it.
		Intent intent = new Intent(this, NFCReadCardActivity.class);
		startActivity(intent);
	}
	
	public void onClickInfoPhysicalCard(View view) {

		DialogHelper.showMessage(this, "Reading Physical Cards With NFC",
				"A physical smartcard contains a chip which stores information about the cardholder\u2019s identity, qualifications and training.\n\nThis information can be read electronically by enabling a smartphone\u2019s NFC (Near Field Communication) functionality and holding the physical smartcard to the back of the device.\n\nIt is important to ensure that NFC is enabled before this is attempted and that the smartcard is kept still whilst the card is being read.");
	}
	
	public void onClickInfoQRCode(View view) {

		DialogHelper.showMessage(this, "Scan a QR code",
				"A virtual smartcard provides a QR Code that can be scanned using the Go-Smart QR Code Reader. To read a virtual smartcard QR Code:\n\n1)\tAsk the cardholder to reveal their QR Code on their smartphone screen;\n\n2)\tClick the \u2018Scan a QR Code\u2019 button on the Go-Smart dashboard;\n\n3)\tHold your device over the QR Code so that it\u2019s clearly visible within your smartphone\u2019s screen;\n\n4)\tYour device will automatically scan the code and display the individual\u2019s card on your smartphone\u2019s screen for inspection.\n\nPlease note that if your device is offline, you will be prompted to visually inspect the card on the cardholder\u2019s device, as the card details will not be available.  Go-Smart will however confirm the card appears to be valid.");
	}
}

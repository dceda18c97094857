package quaveria.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import quaveria.model.ThirdPartyApplet;
import quaveria.reader.sync.JSONResponse_GetBranding;

import java.util.HashMap;

import app.card.AppUtils;

/**
 * The older screens' settings, kept in the "CSCSReaderPrefsFile" preferences. Some settings are
 * read under more than one name: the device name is also the friendly device name, the save
 * images flag is also "save to gallery", and the online flag is also "go online".
 */
public class Preferences {

	/**
	 * Set when the device clock was found to differ from the server's; the expired QR code message
	 * then offers the date and time settings.
	 */
	public static boolean timeDifferenceDetected = false;

	/**
	 * Receives the branding images once the branding task has fetched them.
	 */
	public static BrandingCallback brandingCallback;

	/**
	 * Display names, logos and descriptions of the known third-party applets, by applet name.
	 */
	public static KnownApplets thirdPartyApplets = new KnownApplets();

	public interface BrandingCallback {
		void updateBrandingImages(String[] images);
	}

	public static class KnownApplets extends HashMap<String, ThirdPartyApplet> {
		public ThirdPartyApplet find(String appletName) {
			return get(appletName);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("CSCSReaderPrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * Null until a name has been saved.
	 */
	public static String getDeviceName(Context context) {
		return prefs(context).getString("devicename", null);
	}

	public static void setDeviceName(Context context, String deviceName) {
		prefs(context).edit().putString("devicename", deviceName).commit();
	}

	public static String getFriendlyDeviceName(Context context) {
		return getDeviceName(context);
	}

	public static void setFriendlyDeviceName(Context context, String deviceName) {
		setDeviceName(context, deviceName);
	}

	public static boolean getSaveImages(Context context) {
		return prefs(context).getBoolean("saveimages", false);
	}

	public static void setSaveImages(Context context, boolean saveImages) {
		prefs(context).edit().putBoolean("saveimages", saveImages).commit();
	}

	public static boolean saveToGalleryEnabled(Context context) {
		return getSaveImages(context);
	}

	public static boolean isSaveToGalleryEnabled(Context context) {
		return getSaveImages(context);
	}

	public static boolean getOnline(Context context) {
		return prefs(context).getBoolean("online", false);
	}

	public static void setOnline(Context context, boolean online) {
		prefs(context).edit().putBoolean("online", online).commit();
	}

	public static boolean isGoOnlineEnabled(Context context) {
		return getOnline(context);
	}

	/**
	 * Whether the device has a network connection now.
	 */
	public static boolean isOnline(Context context) {
		return AppUtils.isNetworkConnected(context);
	}

	public static boolean shouldAskForLocation(Context context) {
		return prefs(context).getBoolean("askforlocation", true);
	}

	public static void setAskForLocation(Context context, boolean ask) {
		prefs(context).edit().putBoolean("askforlocation", ask).commit();
	}

	public static boolean advertsHidden(Context context) {
		return prefs(context).getBoolean("hideadverts", false);
	}

	public static void setAdvertsHidden(Context context, boolean hidden) {
		prefs(context).edit().putBoolean("hideadverts", hidden).commit();
	}

	/**
	 * The branding last fetched from the server, or null.
	 */
	public static JSONResponse_GetBranding getStoredBranding(Context context) {
		String branding = prefs(context).getString("branding", null);
		return branding == null ? null : new Gson().fromJson(branding, JSONResponse_GetBranding.class);
	}

	public static void setStoredBranding(Context context, JSONResponse_GetBranding branding) {
		prefs(context).edit().putString("branding", new Gson().toJson(branding)).commit();
	}

	public static String getExportFolder(Context context) {
		return prefs(context).getString("exportfolder", "");
	}

	public static void setExportFolder(Context context, String folder) {
		prefs(context).edit().putString("exportfolder", folder).commit();
	}

	public static String getDefaultEmail(Context context) {
		return prefs(context).getString("defaultemail", "");
	}

	public static void setDefaultEmail(Context context, String email) {
		prefs(context).edit().putString("defaultemail", email).commit();
	}

	public static String getLastProvider(Context context) {
		return prefs(context).getString("lastprovider", null);
	}

	public static void setLastProvider(Context context, String provider) {
		prefs(context).edit().putString("lastprovider", provider).commit();
	}

	public static String getLastCategory(Context context) {
		return prefs(context).getString("lastcategory", null);
	}

	public static void setLastCategory(Context context, String category) {
		prefs(context).edit().putString("lastcategory", category).commit();
	}

	public static String getLastGroup(Context context) {
		return prefs(context).getString("lastgroup", null);
	}

	public static void setLastGroup(Context context, String group) {
		prefs(context).edit().putString("lastgroup", group).commit();
	}

	public static boolean shouldShowSaveImagesConsent(Context context) {
		return prefs(context).getBoolean("saveimagesconsent", true);
	}

	public static void disableSaveImagesConsentPrompt(Context context) {
		prefs(context).edit().putBoolean("saveimagesconsent", false).commit();
	}
}

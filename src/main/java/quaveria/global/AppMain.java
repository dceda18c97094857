package quaveria.global;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import quaveria.reader.AppSettings;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;

/**
 * App-wide state and the settings the app gives the SDK. The servers and keys come from system
 * properties (quaveria.*), with the servers on this machine by default.
 */
public class AppMain {

    /**
     * The "go online" switch of the QR code capture screen.
     */
    public static boolean enabled = false;

    /**
     * Name of the server environment the app talks to.
     */
    public static String environment = System.getProperty("quaveria.environment", "local");

    // ---- the older screens (QuaveRiaReaderActivity and the screens it opens) ----

    /**
     * QR code reads are cached on the device instead of being checked with the server.
     */
    public static boolean offlineMode = false;

    /**
     * The Vircarda server's address (the older SDK's service node) and key, for QR code reads.
     */
    public static String serviceNode = System.getProperty("quaveria.vircarda-service-url", "http://localhost:8080/vc");
    public static String apiKey = System.getProperty("quaveria.vircarda-api-key", "");

    /**
     * The management server: card syncs (CSCSSyncHost) and its JSON web service (branding,
     * SkillSight data, file downloads), with the app's api key.
     */
    public static String serviceUrl = System.getProperty("quaveria.management-service-url", "http://localhost:8080/ms");
    public static String syncHostUrl = serviceUrl;
    public static String syncHostKey = System.getProperty("quaveria.api-key", "");
    public static String webServiceUrl = serviceUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc";
    public static String webServiceKey = syncHostKey;
    public static String brandingUrl = webServiceUrl + "/GetBranding";

    /**
     * Set once the branding has been checked in this process.
     */
    public static boolean brandingChecked = false;

    /**
     * Cleared when the NFC screen finds NFC switched off.
     */
    public static boolean nfcEnabled = true;

    /**
     * The About dialog shows the server addresses in debug mode (setting quaveria.debug).
     */
    public static boolean isDebugMode() {
        return Boolean.getBoolean("quaveria.debug");
    }

    /**
     * The SDK's init options: the management and Vircarda server addresses and the Vircarda key.
     * A new map on each call, so callers may add options to it.
     */
    public static HashMap<String, String> getPlatformHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("management-service-url", System.getProperty("quaveria.management-service-url", "http://localhost:8080/ms"));
        headers.put("vircarda-service-url", System.getProperty("quaveria.vircarda-service-url", "http://localhost:8080/vc"));
        headers.put("vircarda-api-key", System.getProperty("quaveria.vircarda-api-key", ""));
        return headers;
    }

    /**
     * The app's description for SmartcardClient.init: its version (the package's versionName, a
     * semantic version), api key and identifier name, the device's friendly name, OS version and
     * model.
     */
    public static InitTaskParams createInitParams(Context context) {
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The SDK rejects the missing version.
        }
        return new InitTaskParams(appVersion,
                System.getProperty("quaveria.api-key", ""),
                System.getProperty("quaveria.app-identifier-name", ""),
                AppSettings.getDeviceFriendlyName(context),
                Build.VERSION.RELEASE,
                Build.MODEL);
    }
}

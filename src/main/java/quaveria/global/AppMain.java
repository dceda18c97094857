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

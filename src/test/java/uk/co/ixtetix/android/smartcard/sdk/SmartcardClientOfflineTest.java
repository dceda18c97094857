/*
 * Each test starts a SmartcardClient call and reads its error type through the shared
 * Handler.error, which runs only the main-looper tasks already due. Each call must therefore fail
 * before any network wait. Nothing initialises the SDK here.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClientJobsTest.Handler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;

/**
 * SDK calls that end before any server is asked: bad init parameters, init of a new device while
 * offline, and a card read before init.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartcardClientOfflineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the app version varies between tests; the other five init values are fixed.
     */
    private static InitTaskParams params(String appVersion) {
        return new InitTaskParams(appVersion, "d+FVuqDwWRK6wEzcJzI+eROU9aU=", "quaveria-reader", "Gate 1", "15", "Pixel");
    }

    @Test
    public void initRejectsAVersionThatIsNotSemantic() {
        Handler<InitTaskResult> handler = new Handler<>();
        // "1.0" has only two parts. The other test's "1.2.0" gets past this check, since it fails
        // with OFFLINE instead.
        SmartcardClient.init(context, handler, params("1.0"), new HashMap<>());
        assertEquals(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, handler.error());
    }

    @Test
    public void initOfANewDeviceNeedsTheNetwork() {
        // The test relies on "force-re-init" making the device count as new, so init needs the
        // server and, with no active network, ends with OFFLINE.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HashMap<String, String> options = new HashMap<>();
        options.put("force-re-init", "true");
        Handler<InitTaskResult> handler = new Handler<>();
        SmartcardClient.init(context, handler, params("1.2.0"), options);
        assertEquals(enumSmartcardClientErrorType.OFFLINE, handler.error());
        // A failed init leaves no scheme list behind.
        assertNull(SmartcardClient.getSchemeList());
    }

    @Test
    public void readCardBeforeInitAsksForInit() {
        Handler<ReadCardTaskResult> handler = new Handler<>();
        // An empty Intent is enough, because the call stops at the init check.
        SmartcardClient.readCard(context, handler, new Intent(), enumSyncOption.NO_SYNC);
        assertEquals(enumSmartcardClientErrorType.SDK_NOT_INITIALISED, handler.error());
    }
}

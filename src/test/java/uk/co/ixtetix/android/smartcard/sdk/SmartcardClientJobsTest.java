package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quaveria.standin.server.StandInServer;
import quaveria.testing.TestSetup;
import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;

/**
 * The SDK's jobs through SmartcardClient, as the app calls them, against the stand-in servers and
 * cards.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartcardClientJobsTest {

    private final StandInServer server = TestSetup.server(getClass());
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects the single result a task posts. The result field stays null until onPostExecute
     * runs, which is the condition await polls on.
     */
    static class Handler<T> implements ISmartcardClientEventHandler<T> {
        SmartcardClientResult<T> result;

        /**
         * Progress messages are dropped; only the final result is checked.
         */
        @Override
        public void onProgressUpdate(String progressMessage) {
        }

        @Override
        public void onPostExecute(SmartcardClientResult<T> result) {
            this.result = result;
        }

        /** Runs the main looper until the task has posted its result, and returns it. */
        T await() throws InterruptedException {
            waitFor(() -> result != null);
            // The failure message is the SDK's full error text and is shown only when the call
            // failed, so a failed job reports why it failed.
            assertTrue(result.isSuccess() ? "" : result.getError().getFullErrorMessage(), result.isSuccess());
            return result.getResult();
        }

        /** Runs what the main looper has due and gives the error type the call ended with. */
        enumSmartcardClientErrorType error() {
            // Unlike await, this does not loop: it runs only the tasks already due on the main
            // looper. It suits calls that fail before any server is asked, whose result is posted
            // by then.
            shadowOf(Looper.getMainLooper()).idle();
            return result.getError().getSmartcardClientErrorType();
        }
    }

    @Before
    public void initialise() throws Exception {
        // This runs before each test, so statusTellsWhichServerIsDown is the only test that runs
        // with this service down.
        server.setServiceUp(StandInServer.VIRCARDA, true);
        // the SDK may still be registered with another test class's server
        TestSetup.initSdk(true);
    }

    @Test
    public void initOfAKnownDeviceOfflineStillInitialises() throws Exception {
        // Clearing the active network makes the SDK see no connection. @Before has already run
        // initSdk(true), so this init is a second one for the same device.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSetup.initSdk(false);
        assertTrue(SmartcardClient.isInitialised());
    }

    @Test
    public void statusTellsWhichServerIsDown() throws Exception {
        // With the virtual-card service down, the status job still succeeds (await asserts that)
        // and reports NO_ONLINE_VIRTUAL in its result, not as an error.
        server.setServiceUp(StandInServer.VIRCARDA, false);
        Handler<GetStatusTaskResult> noVirtual = new Handler<>();
        SmartcardClient.getStatus(context, noVirtual);
        assertEquals(enumConnectionStatus.NO_ONLINE_VIRTUAL, noVirtual.await().getConnectionStatus());
    }

    @Test
    public void aQrCodeReadInOfflineModeIsNotSentToTheServer() throws Exception {
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(server.dynamicQr("cscs-1001"), new CardReadInfo(new Date(), "Reader", "Gate 1", -0.1, 51.5, null));
        // forceOfflineMode makes the read succeed with an OFFLINE result instead of sending the
        // code to the server.
        params.forceOfflineMode = true;
        Handler<ReadCardByQRCodeTaskResult> handler = new Handler<>();
        SmartcardClient.readCardByQRCode(context, handler, params);
        assertEquals(enumQRCodeReadResult.OFFLINE, handler.await().qrCodeReadResult);
    }
}

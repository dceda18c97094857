/*
 * Exercises SmartCardAPI's QR-code read and its check-then-sync job against a new StandInServer
 * that each test starts through server(). Each call gets a Callback that records the
 * AsyncTaskResult the task posts, and Callback.await blocks by pumping the main looper through
 * TestSetup.waitFor. Card taps are intents from StandInIsoDepShadow, whose IsoDep shadow routes
 * APDUs to the StandInCard. stopServer stops the server after every test.
 */
package rpl.android.smartcard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quaveria.testing.TestSetup.waitFor;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.StandInIsoDepShadow;
import rpl.android.smartcard.api.async.ReadCardByQRCodeTask;
import rpl.android.smartcard.api.async.ReadCardTask;
import rpl.android.smartcard.api.async.RenderCardTask;
import rpl.android.smartcard.api.enums.enumCardReadSwipeType;
import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.smartcard.metadata.cscs.CSCSMetadata;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;

/**
 * The older SDK's jobs through SmartCardAPI, as the older screens call it, against the stand-in
 * server and cards (keys from the native loader stand-in's settings, set in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInIsoDepShadow.class)
public class SmartCardAPIJobsTest {

    /**
     * The Robolectric application, passed to each new SmartCardAPI.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** Collects what a task posts; await() runs the main looper until then. */
    static class Callback<T> implements ReadCardTask.IReadCardTaskEvents, SmartCardAPI.ISyncCardEvents,
            ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents, RenderCardTask.IRenderCardTaskEvents,
            SmartCardAPI.IRenderDataEvents {
        /**
         * Stays null until onPostExecute runs. await polls it, so a task that never posts makes
         * waitFor throw "timed out" after its 1500 rounds.
         */
        AsyncTaskResult<?> result;

        @Override public void onProgressUpdate(ITaskProgress... values) { }
        /**
         * One Callback type serves every task listener here, and the test's choice of T decides
         * how await casts the result.
         */
        @Override public void onPostExecute(AsyncTaskResult result) { this.result = result; }

        @SuppressWarnings("unchecked")
        T await() throws InterruptedException {
            waitFor(() -> result != null);
            // A task error fails the test here, before the result is cast.
            assertNull(result.getError());
            // The cast is unchecked, so a mismatched T shows up only where the caller uses the
            // value.
            return (T) result.getResult();
        }
    }

    private StandInServer server() throws Exception {
        // The server is kept in the field so stopServer can stop it even when the test fails
        // midway.
        server = new StandInServer(0);
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        // A test that fails before calling server() leaves the field null.
        if (server != null) {
            server.stop();
        }
    }

    private static Intent tap(StandInCard card) {
        return StandInIsoDepShadow.intentFor(card);
    }

    @Test
    public void refusesAQrCodeOlderThanTenMinutes() throws Exception {
        server();
        // Asks the server for a dynamic QR dated 11 minutes, 660,000 ms, before now, one minute
        // past the ten-minute limit the test name states. Its dt field is the code handed to the
        // SDK.
        String qr = JsonParser.parseString(server.dynamicQr("cscs-1001", System.currentTimeMillis() - 11 * 60 * 1000L)).getAsJsonObject().get("dt").getAsString();
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(new CSCSMetadata(), qr);
        // The read info marks this as a READ swipe stamped with the current time.
        params.cardReadInfo.cardReadSwipeType = enumCardReadSwipeType.READ;
        params.cardReadInfo.cardReadSwipeDateTime = new Date();

        Callback<ReadCardByQRCodeTaskResult> callback = new Callback<>();
        new SmartCardAPI(context).ReadCardByQRCode(callback, params);

        // Expiry comes back as a result value, not as an error, so await succeeds and the check is
        // on qrCodeReadResult.
        assertEquals(enumQRCodeReadResult.QRCODE_EXPIRED, callback.await().qrCodeReadResult);
    }

    @Test
    public void syncsACardOnlyWhenItsStatusDiffers() throws Exception {
        server();
        StandInCard card = StandInCard.load("cscs-1001");
        // The sync host points at this server's management URL and API key.
        CSCSSyncHost host = new CSCSSyncHost(server.getManagementUrl(), server.getApiKey());
        Callback<SyncCardResult> upToDate = new Callback<>();
        new SmartCardAPI(context).SyncCardWithCheck(upToDate, tap(card), host, new CSCSMetadata());
        SyncCardResult checked = upToDate.await();
        assertNull(checked.SyncException);
        // Card and server agree at first, so the check attempts no sync.
        assertEquals(false, checked.SyncAttempted);

        // Only the server's copy of block 0 in the card's cscs store changes, Smith to Smyth, so
        // the two now differ.
        server.setCardBlockText("cscs-1001", "cscs", 0, new String(card.getStore("cscs", 0), StandardCharsets.UTF_8).replace("Smith", "Smyth"));
        Callback<SyncCardResult> changed = new Callback<>();
        // This uses a fresh tap intent and Callback, because the first callback already holds a
        // result.
        new SmartCardAPI(context).SyncCardWithCheck(changed, tap(card), host, new CSCSMetadata());
        SyncCardResult result = changed.await();

        assertTrue(result.SyncSuccess);
        // The name is read from the result's card data through its metadata, showing the server's
        // change came through.
        assertEquals("Mr A Smyth", result.Metadata.GetCardInfo(result.CardData).GetFullName());
    }
}

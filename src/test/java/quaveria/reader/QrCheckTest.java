package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.awaitQueueIdle;
import static quaveria.testing.TestSetup.awaitStarted;
import static quaveria.testing.TestSetup.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import quaveria.enums.enumCachedSwipeStatus;
import quaveria.global.AppMain;
import quaveria.standin.server.StandInServer;
import quaveria.testing.JobIntentServiceShadow;
import quaveria.testing.TestSetup;
import swipe.CachedSwipe;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

/**
 * The QR code check from the Dashboard: the scanner's result goes to the SDK, the card is rendered,
 * saved and shown, or the outcome is told, or the read is cached for later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobIntentServiceShadow.class)
public class QrCheckTest {

    private final StandInServer server = TestSetup.server(getClass());
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void initialise() throws Exception {
        server.setServiceUp(StandInServer.VIRCARDA, true);
        // With the tutorial off, the first activity the Dashboard starts is the QR capture screen
        // that scan expects.
        AppSettings.setShowTutorial(context, false);
        // Cleared before each test, so no time-drift state from an earlier test carries over.
        AppSettings.timeDriftDetected = false;
        AppMain.enabled = false;
        // init every time: an SDK left initialised by another test class points at its servers
        TestSetup.initSdk(true);
    }

    /** Opens the Dashboard, taps its QR action and gives the scanner's result. */
    private DashboardActivity scan(String qrText) {
        // setup() takes the Dashboard through create, start and resume before its QR action is
        // tapped.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.dashboard_tertiary_action).performClick();
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(QRCodeCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The scanner's text is returned under Intents.Scan.RESULT with RESULT_OK, as the capture
        // screen would return it.
        shadowOf(dashboard).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qrText));
        return dashboard;
    }

    /** Waits for a message dialog (not the progress one) and gives its text. */
    private static String awaitMessage() throws InterruptedException {
        // A one-element array lets the lambda store the dialog it found, for use after the wait.
        Dialog[] dialog = new Dialog[1];
        // The progress dialog shown during the check is skipped; the wait ends only on a different
        // dialog that is showing.
        waitFor(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && !(dialog[0] instanceof ProgressDialog) && dialog[0].isShowing());
        return ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString();
    }

    private DisplayCardMainTabActivity showCard(String qrText) throws InterruptedException {
        // awaitStarted waits for the screen the Dashboard starts once the check completes.
        Intent shown = awaitStarted(scan(qrText));
        assertEquals(DisplayCardMainTabActivity.class.getName(), shown.getComponent().getClassName());
        // The card screen is built from the started intent, so it shows exactly what the check
        // passed on.
        return Robolectric.buildActivity(DisplayCardMainTabActivity.class, shown).setup().get();
    }

    @Test
    public void dynamicQrCodeReadOnlineShowsTheCardSavesItAndItsImages() throws Exception {
        // Image saving is turned on and storage permission granted, so the read's images are
        // written to disk.
        AppSettings.setSaveImages(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DisplayCardMainTabActivity card = showCard(server.dynamicQr("cscs-1001"));

        assertEquals("10012345", ((TextView) card.findViewById(ViewIds.txtCSCSNo)).getText().toString());
        assertEquals("Site Supervisor", ((TextView) card.findViewById(ViewIds.txtCustomFieldValue)).getText().toString());
        // a read checked online at once is no offline read synced later
        assertEquals(View.GONE, card.findViewById(ViewIds.llQROfflineSyncDateTime).getVisibility());
        ((ViewPager) card.findViewById(ViewIds.pager)).setCurrentItem(1);
        // Idling the main looper lets the page's fragment create its view before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView quals = card.findViewById(ViewIds.listViewQuals);
        assertTrue(quals.getAdapter().getCount() > 0);

        SwipeDatabase db = new SwipeDatabase(context).open();
        db.sortColumn = "timeStamp";
        db.sortOrder = "DESC";
        // Newest first, so row 0 is the read just saved.
        ArrayList<SwipeRecord> history = db.getSwipes();
        db.close();
        assertEquals("10012345", history.get(0).cscsNo);
        File[] images = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // The Pictures folder holds three files after this one read, and the first is not empty.
        assertEquals(3, images.length);
        assertTrue(images[0].length() > 0);
    }

    @Test
    public void staticQrCodeShowsTheCard() throws Exception {
        DisplayCardMainTabActivity card = showCard(server.getStaticQr("cscs-1002"));
        assertEquals("10054321", ((TextView) card.findViewById(ViewIds.txtCSCSNo)).getText().toString());
    }

    @Test
    public void expiredQrCodeIsRefused() throws Exception {
        // The QR code is generated as of 11 minutes before now, old enough to be refused as
        // expired.
        scan(server.dynamicQr("cscs-1001", System.currentTimeMillis() - 11 * 60 * 1000));
        assertEquals(context.getString(R.string.qrcode_rejected_expired_ui_body), awaitMessage());
    }

    @Test
    public void unknownQrCodeIsNotRecognised() throws Exception {
        // Text that is no card's QR code gets a message starting with the not-possible-to-read
        // text.
        scan("not a card");
        assertTrue(awaitMessage().startsWith(context.getString(R.string.not_possible_to_read_qr)));
    }

    @Test
    public void scanWithTheSdkNotInitialisedReinitialisesItThenReads() throws Exception {
        // a refused init leaves the SDK not initialised, as after the app's process was ended
        SmartcardClient.init(context, new ISmartcardClientEventHandler<InitTaskResult>() {
            @Override
            public void onProgressUpdate(String message) {
            }

            @Override
            public void onPostExecute(SmartcardClientResult<InitTaskResult> r) {
            }
        }, new InitTaskParams("1.0", server.getApiKey(), server.getAppIdentifierName(), "Gate 1", "15", "Pixel"), new HashMap<>());
        // Idling the main looper lets the refused init finish before the scan starts.
        shadowOf(Looper.getMainLooper()).idle();
        scan(server.dynamicQr("cscs-1001"));
        // The first scan doesn't show the card; it reports that the SDK is being initialised
        // again.
        assertEquals(context.getString(R.string.qrcode_sdk_reinit_ui_body), awaitMessage());
        // A second scan of a fresh QR code then reaches the card display.
        showCard(server.dynamicQr("cscs-1001"));
    }

    @Test
    public void serverDownCachesTheReadAndShowsTheOfflineScreen() throws Exception {
        // With the service down the read is cached instead of checked, and the offline screen is
        // started.
        server.setServiceUp(StandInServer.VIRCARDA, false);
        Intent shown = awaitStarted(scan(server.dynamicQr("cscs-1001")));
        assertEquals(QRCodeReadOfflineActivity.class.getName(), shown.getComponent().getClassName());
        QRCodeReadOfflineActivity offline = Robolectric.buildActivity(QRCodeReadOfflineActivity.class, shown).setup().get();
        // The offline screen shows the scheme number, the same one the online read shows for
        // cscs-1001.
        assertEquals("10012345", ((TextView) offline.findViewById(ViewIds.qrOfflineSchemeNumber)).getText().toString());

        SwipeDatabase db = new SwipeDatabase(context).open();
        ArrayList<CachedSwipe> pending = db.getCachedSwipes(enumCachedSwipeStatus.PENDING);
        db.close();
        assertEquals(1, pending.size());
        // The pending row keeps the scanned text, so it can be resubmitted later.
        assertNotNull(pending.get(0).qrString);
    }

    @Test
    public void cachedReadsAreCheckedWhenTheDashboardResumes() throws Exception {
        server.setServiceUp(StandInServer.VIRCARDA, false);
        // Each scan's cache write is awaited on the queue before the next, so two pending reads
        // exist when the service comes back.
        awaitStarted(scan(server.dynamicQr("cscs-1001")));
        awaitQueueIdle();
        awaitStarted(scan(server.dynamicQr("cscs-1001")));
        awaitQueueIdle();
        server.setServiceUp(StandInServer.VIRCARDA, true);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The pending indicator shows while the cached reads wait to be checked.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.pending_indicator).getVisibility());
        // Once the queue is idle both reads have been resubmitted and the indicator is hidden.
        awaitQueueIdle();
        assertEquals(View.GONE, dashboard.findViewById(R.id.pending_indicator).getVisibility());
        SwipeDatabase db = new SwipeDatabase(context).open();
        db.sortColumn = "timeStamp";
        db.sortOrder = "DESC";
        assertEquals(0, db.getCachedSwipes(enumCachedSwipeStatus.PENDING).size());
        // Both cached reads became completed reads and none is left pending.
        assertEquals(2, db.getSwipes().size());
        db.close();
    }
}

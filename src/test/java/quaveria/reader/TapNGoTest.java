/*
 * Exercises TapNGoActivity opened from the Dashboard's primary action. Each StandInCard is
 * delivered as an NFC Intent through StandInIsoDepShadow and the controller's newIntent, and the
 * test checks what the reader shows and what it saves in SwipeDatabase. Before each test the SDK
 * is initialised, and Robolectric is given NFC hardware, the NFC feature and an enabled adapter.
 * The cases are an online read, a card whose server record differs so a second tap is needed to
 * sync, a card revoked between those taps, an offline read, and a card the server does not
 * recognise.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.awaitStarted;
import static quaveria.testing.TestSetup.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.StandInIsoDepShadow;
import quaveria.testing.TestSetup;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;

/**
 * Tap & Go from the Dashboard: stand-in cards tapped (their NFC intents delivered as the system
 * does) online, after the server asks for a sync, offline, and unknown to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInIsoDepShadow.class)
public class TapNGoTest {

    private final StandInServer server = TestSetup.server(getClass());
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller of the open TapNGoActivity, set by openTapNGo; tap and the lifecycle calls use
     * it, so openTapNGo must run first.
     */
    private ActivityController<TapNGoActivity> controller;

    @Before
    public void initialiseTheApp() throws Exception {
        TestSetup.initSdk(true);
        // NfcAdapter.getDefaultAdapter below needs NFC hardware reported first; the feature flag
        // and the enabled adapter complete a device with NFC switched on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** The Dashboard's Tap & Go action, then the screen it opens. */
    private TapNGoActivity openTapNGo() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Drops anything the dashboard started on its own, so the next recorded Intent is the one
        // from the Tap & Go click.
        shadowOf(dashboard).clearNextStartedActivities();
        dashboard.findViewById(R.id.dashboard_primary_action).performClick();
        controller = Robolectric.buildActivity(TapNGoActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        return controller.get();
    }

    private void tap(StandInCard card) {
        // newIntent delivers the card's NFC Intent to the open screen's onNewIntent, as for a tag
        // read while the screen is in front.
        controller.newIntent(StandInIsoDepShadow.intentFor(card));
    }

    /** The read the reader saved, after it opened the card display, which shows that read. */
    private SwipeRecord shownAndSaved(TapNGoActivity activity) throws InterruptedException {
        // awaitStarted waits for the read to finish. The Intent's "cardID" extra (0 if absent) is
        // the saved record's id, and the display is built to check that it shows that record's
        // CSCS number.
        Intent shown = awaitStarted(activity);
        assertEquals(DisplayCardMainTabActivity.class.getName(), shown.getComponent().getClassName());
        SwipeDatabase db = new SwipeDatabase(context).open();
        SwipeRecord saved = db.getSwipe(shown.getLongExtra("cardID", 0));
        db.close();
        DisplayCardMainTabActivity display = Robolectric.buildActivity(DisplayCardMainTabActivity.class, shown).setup().get();
        assertEquals(saved.cscsNo, ((TextView) display.findViewById(ViewIds.txtCSCSNo)).getText().toString());
        return saved;
    }

    /** Taps cscs-1002 after its server record changed, until the reader asks for the second tap. */
    private TapNGoActivity tapACardTheServerWantsSynced(StandInCard card) throws InterruptedException {
        // Reads block 0 of the card's cscs store as UTF-8 text and gives the server a copy with
        // the surname Jones changed to Jones-Hall, so the server's record no longer matches the
        // card and the reader asks for a sync.
        String block = new String(card.getStore("cscs", 0), StandardCharsets.UTF_8);
        server.setCardBlockText("cscs-1002", "cscs", 0, block.replace("<Surname>Jones</>", "<Surname>Jones-Hall</>"));
        TapNGoActivity activity = openTapNGo();
        tap(card);
        View prompt = activity.findViewById(R.id.full_sync_required_step_1);
        // Once the first step of the full-sync prompt is showing, the reader is waiting for the
        // second tap.
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void nfcSwitchedOnInTheSettingsIsUsedOnReturn() {
        // NFC is off when the screen opens and switched on while it is paused; after resume, the
        // screen is expected to be the adapter's enabled activity.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
        openTapNGo();
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        controller.pause().resume();
        assertEquals(controller.get(), shadowOf(NfcAdapter.getDefaultAdapter(context)).getEnabledActivity());
    }

    @Test
    public void cardTappedOnlineIsShownAndSaved() throws Exception {
        TapNGoActivity activity = openTapNGo();
        tap(StandInCard.load("cscs-1001"));

        SwipeRecord saved = shownAndSaved(activity);
        assertEquals("10012345", saved.cscsNo);
        assertTrue(saved.syncSuccessful);
        // A successful read also finishes the Tap & Go screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardTheServerWantsSyncedIsShownAfterTheSecondTap() throws Exception {
        StandInCard card = StandInCard.load("cscs-1002");
        TapNGoActivity activity = tapACardTheServerWantsSynced(card);
        tap(card);

        SwipeRecord saved = shownAndSaved(activity);
        // The second tap applies the server's record: Jones-Hall is saved upper-cased as
        // JONES-HALL.
        assertEquals("JONES-HALL", saved.surname);
        assertTrue(saved.syncPerformed && saved.syncSuccessful);
    }

    @Test
    public void cardNoLongerValidAtTheSyncGetsItsMessage() throws Exception {
        StandInCard card = StandInCard.load("cscs-1002");
        TapNGoActivity activity = tapACardTheServerWantsSynced(card);
        // The card is revoked between the two taps; finally sets it back to active even if the
        // wait fails.
        server.editCard("cscs-1002", c -> c.addProperty("status", "revoked"));
        try {
            tap(card);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            server.editCard("cscs-1002", c -> c.addProperty("status", "active"));
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.sync_error_card_in_wrong_state), message.getText().toString());
        // The error dialog is shown and no card display is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cardTappedOfflineIsReadLocally() throws Exception {
        TapNGoActivity activity = openTapNGo();
        // There is no active network from after the screen opens, so the tap is read on the device
        // and no sync is recorded.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(StandInCard.load("cscs-1001"));

        SwipeRecord saved = shownAndSaved(activity);
        assertEquals("10012345", saved.cscsNo);
        assertFalse(saved.syncPerformed);
    }

    @Test
    public void cardTheServerDoesNotKnowGetsItsMessage() throws Exception {
        // Replaces the cplc property of the server's tica-2001 record; after that, the tap is
        // expected to end in the card_not_recognised message with no screen started.
        server.editCard("tica-2001", card -> card.addProperty("cplc", "9F7F2A" + "00".repeat(42)));
        TapNGoActivity activity = openTapNGo();
        tap(StandInCard.load("tica-2001"));

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.card_not_recognised), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

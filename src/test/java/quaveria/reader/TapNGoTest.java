package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.Supplier;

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

import quaveria.global.AppMain;
import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.StandInIsoDepShadow;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

/**
 * Tap & Go from the Dashboard: stand-in cards tapped (their NFC intents delivered as the system
 * does) online, after the server asks for a sync, offline, and unknown to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInIsoDepShadow.class)
public class TapNGoTest {

    private static StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<TapNGoActivity> controller;

    @Before
    public void initialiseTheApp() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            server.start();
        }
        System.setProperty("quaveria.management-service-url", server.getManagementUrl());
        System.setProperty("quaveria.vircarda-service-url", server.getVircardaUrl());
        System.setProperty("quaveria.vircarda-api-key", server.getVircardaApiKey());
        System.setProperty("quaveria.api-key", server.getApiKey());
        System.setProperty("quaveria.app-identifier-name", server.getAppIdentifierName());
        HashMap<String, String> options = AppMain.getPlatformHeaders();
        options.put("force-re-init", "true");
        SmartcardClientResult<?>[] init = new SmartcardClientResult<?>[1];
        SmartcardClient.init(context, new ISmartcardClientEventHandler<InitTaskResult>() {
            @Override
            public void onPostExecute(SmartcardClientResult<InitTaskResult> result) {
                init[0] = result;
            }

            @Override
            public void onProgressUpdate(String message) {
            }
        }, AppMain.createInitParams(context), options);
        assertTrue(await(() -> init[0]).isSuccess());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Runs the main looper, with pauses for the background work, until the value appears. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = value.get();
        for (int i = 0; i < 1500 && got == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            got = value.get();
        }
        assertNotNull("nothing came", got);
        return got;
    }

    /** The Dashboard's Tap & Go action, then the screen it opens. */
    private TapNGoActivity openTapNGo() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clearNextStartedActivities();
        dashboard.findViewById(R.id.dashboard_primary_action).performClick();
        controller = Robolectric.buildActivity(TapNGoActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        return controller.get();
    }

    private void tap(StandInCard card) {
        controller.newIntent(StandInIsoDepShadow.intentFor(card));
    }

    /** The read the reader saved, after it opened the card display, which shows that read. */
    private SwipeRecord shownAndSaved(TapNGoActivity activity) throws InterruptedException {
        Intent shown = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(DisplayCardMainTabActivity.class.getName(), shown.getComponent().getClassName());
        SwipeDatabase db = new SwipeDatabase(context).open();
        SwipeRecord saved = db.getSwipe(shown.getLongExtra("cardID", 0));
        db.close();
        DisplayCardMainTabActivity display = Robolectric.buildActivity(DisplayCardMainTabActivity.class, shown).setup().get();
        assertEquals(saved.cscsNo, ((TextView) display.findViewById(ViewIds.txtCSCSNo)).getText().toString());
        return saved;
    }

    @Test
    public void cardTappedOnlineIsShownAndSaved() throws Exception {
        TapNGoActivity activity = openTapNGo();
        tap(StandInCard.load("cscs-1001"));

        SwipeRecord saved = shownAndSaved(activity);
        assertEquals("10012345", saved.cscsNo);
        assertTrue(saved.syncSuccessful);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardTheServerWantsSyncedIsShownAfterTheSecondTap() throws Exception {
        StandInCard card = StandInCard.load("cscs-1002");
        String block = new String(card.getStore("cscs", 0), StandardCharsets.UTF_8);
        server.setCardBlockText("cscs-1002", "cscs", 0, block.replace("<Surname>Jones</>", "<Surname>Jones-Hall</>"));
        TapNGoActivity activity = openTapNGo();

        tap(card);
        View prompt = activity.findViewById(R.id.full_sync_required_step_1);
        await(() -> prompt.getVisibility() == View.VISIBLE ? prompt : null);
        tap(card);

        SwipeRecord saved = shownAndSaved(activity);
        assertEquals("JONES-HALL", saved.surname);
        assertTrue(saved.syncPerformed && saved.syncSuccessful);
    }

    @Test
    public void cardTappedOfflineIsReadLocally() throws Exception {
        TapNGoActivity activity = openTapNGo();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(StandInCard.load("cscs-1001"));

        SwipeRecord saved = shownAndSaved(activity);
        assertEquals("10012345", saved.cscsNo);
        assertFalse(saved.syncPerformed);
    }

    @Test
    public void cardTheServerDoesNotKnowGetsItsMessage() throws Exception {
        server.editCard("tica-2001", card -> card.addProperty("cplc", "9F7F2A" + "00".repeat(42)));
        TapNGoActivity activity = openTapNGo();
        tap(StandInCard.load("tica-2001"));

        Dialog dialog = await(ShadowDialog::getLatestDialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.card_not_recognised), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

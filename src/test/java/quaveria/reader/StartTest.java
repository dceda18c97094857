package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.card.AppUtils;
import quaveria.enums.enumCachedSwipeStatus;
import quaveria.standin.server.StandInServer;
import swipe.CachedSwipe;
import swipe.SwipeDatabase;

/**
 * The app's start from the launcher: splash, terms, device name, SDK init, dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static StandInServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            server.start();
            System.setProperty("quaveria.management-service-url", server.getManagementUrl());
            System.setProperty("quaveria.vircarda-service-url", server.getVircardaUrl());
            System.setProperty("quaveria.vircarda-api-key", server.getVircardaApiKey());
            System.setProperty("quaveria.api-key", server.getApiKey());
            System.setProperty("quaveria.app-identifier-name", server.getAppIdentifierName());
        }
        server.setAppVersions("1.0.0", "1.0.0");
    }

    /** Runs the main looper, with time passing, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the activity the given one started, as the system would. */
    static Activity next(Activity from) throws InterruptedException {
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity splash() throws InterruptedException {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunAcceptsTermsNamesTheDeviceAndReachesTheDashboard() throws Exception {
        Activity terms = splash();
        assertTrue(terms instanceof TermsAndConditionsActivity);
        terms.findViewById(R.id.btn_agree_terms).performClick();
        Activity init = next(terms);
        assertFalse(AppSettings.getFirstTimeInTCs(init));

        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.edit_box_addon);
        name.setText("   ");
        nameDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUtils.getDeviceName(), AppSettings.getDeviceFriendlyName(init));

        Activity dashboard = next(init);
        assertTrue(dashboard instanceof DashboardActivity);
        assertEquals(TutorialActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.main_dashboard_image).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.pending_indicator).getVisibility());
    }

    /** The settings a first run leaves behind: terms accepted, device named, tutorial seen. */
    private static void afterFirstRun() {
        Activity app = Robolectric.buildActivity(SplashActivity.class).get();
        AppSettings.setSettingsProfile("GoSmart");
        AppSettings.setFirstTimeInTCs(app, false);
        AppSettings.setDeviceFriendlyName(app, "Gate 1");
        AppSettings.setShowTutorial(app, false);
    }

    @Test
    public void laterRunGoesStraightToInitThenTheDashboardWithItsCounts() throws Exception {
        afterFirstRun();
        CachedSwipe swipe = new CachedSwipe();
        swipe.cscsNumber = "00000001";
        swipe.fullName = "A Worker";
        swipe.qrString = "qr";
        swipe.status = enumCachedSwipeStatus.PENDING;
        SwipeDatabase db = new SwipeDatabase(RuntimeEnvironment.getApplication()).open();
        db.insertCachedSwipe(swipe);
        db.close();

        Activity init = splash();
        assertTrue(init instanceof InitialiseSDKActivity);
        assertNull(ShadowDialog.getLatestDialog());
        Activity dashboard = next(init);
        assertTrue(dashboard instanceof DashboardActivity);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("1", text(dashboard, R.id.pending_stats_count));
        assertEquals(View.GONE, dashboard.findViewById(R.id.main_dashboard_image).getVisibility());
    }

    @Test
    public void initWithTheServerDownShowsOfflineThenRetryReachesTheDashboard() throws Exception {
        afterFirstRun();
        server.stop();
        Activity init;
        try {
            init = splash();
            View retry = init.findViewById(R.id.btnInitRetry);
            runUntil(retry::isEnabled);
            assertEquals(View.VISIBLE, init.findViewById(R.id.initOfflineImg).getVisibility());
        } finally {
            server.start();
        }
        init.findViewById(R.id.btnInitRetry).performClick();
        assertTrue(next(init) instanceof DashboardActivity);
    }

    @Test
    public void aRequiredVersionAboveOursAsksForTheUpgrade() throws Exception {
        afterFirstRun();
        server.setAppVersions("99.0.0", "99.0.0");
        Activity init = splash();
        runUntil(() -> init.findViewById(R.id.btnInitRetry).getVisibility() == View.VISIBLE);
        assertEquals(init.getString(R.string.version_needs_upgrade, init.getString(R.string.to_version_or_higher, "99.0.0")), text(init, R.id.initProgress));
        assertFalse(init.findViewById(R.id.btnInitRetry).isEnabled());
        assertNull(shadowOf(init).getNextStartedActivity());
    }
}

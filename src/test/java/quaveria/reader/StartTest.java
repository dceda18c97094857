/*
 * Follows launch from SplashActivity under Robolectric, with TestSetup.next building each screen
 * from the one before. It covers the first run through terms, the device-name dialog, init and a
 * dashboard that opens the tutorial. It also covers a later run that skips terms and shows its
 * pending count, init with the server down and then retried, and a required app version above this
 * one. Each test starts with both server app versions at 1.0.0, which passes the version check
 * unless a test raises them.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.next;
import static quaveria.testing.TestSetup.text;
import static quaveria.testing.TestSetup.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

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
import quaveria.testing.TestSetup;
import swipe.CachedSwipe;
import swipe.SwipeDatabase;

/**
 * The app's start from the launcher: splash, terms, device name, SDK init, dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final StandInServer server = TestSetup.server(getClass());

    @Before
    public void startServer() throws Exception {
        // aRequiredVersionAboveOursAsksForTheUpgrade raises both versions to 99.0.0 to force the
        // upgrade message.
        server.setAppVersions("1.0.0", "1.0.0");
    }

    private static Activity splash() throws Exception {
        // Returns the activity the splash screen started, built and set up.
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void firstRunAcceptsTermsNamesTheDeviceAndReachesTheDashboard() throws Exception {
        Activity terms = splash();
        assertTrue(terms instanceof TermsAndConditionsActivity);
        terms.findViewById(R.id.btn_agree_terms).performClick();
        Activity init = next(terms);
        // Agreeing clears the first-time-in-terms flag before init runs.
        assertFalse(AppSettings.getFirstTimeInTCs(init));

        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.edit_box_addon);
        // A name of only spaces is expected to fall back to AppUtils.getDeviceName rather than be
        // stored.
        name.setText("   ");
        nameDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUtils.getDeviceName(), AppSettings.getDeviceFriendlyName(init));

        Activity dashboard = next(init);
        assertTrue(dashboard instanceof DashboardActivity);
        // With no reads yet, the first dashboard starts the tutorial, shows its main image and
        // hides the pending indicator.
        assertEquals(TutorialActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.main_dashboard_image).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.pending_indicator).getVisibility());
    }

    @Test
    public void laterRunGoesStraightToInitThenTheDashboardWithItsCounts() throws Exception {
        TestSetup.afterFirstRun();
        // One PENDING cached swipe, written straight into SwipeDatabase before launch, is what
        // makes the pending count read "1" and hides the main image.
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
        // On a later run there is no device-name dialog and, below, no tutorial.
        assertNull(ShadowDialog.getLatestDialog());
        Activity dashboard = next(init);
        assertTrue(dashboard instanceof DashboardActivity);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("1", text(dashboard, R.id.pending_stats_count));
        assertEquals(View.GONE, dashboard.findViewById(R.id.main_dashboard_image).getVisibility());
    }

    @Test
    public void initWithTheServerDownShowsOfflineThenRetryReachesTheDashboard() throws Exception {
        TestSetup.afterFirstRun();
        // The server is down only while the offline state is checked; finally restarts it even if
        // an assertion fails, so the retry can reach it.
        server.stop();
        Activity init;
        try {
            init = splash();
            View retry = init.findViewById(R.id.btnInitRetry);
            // The retry button becomes enabled once init has given up.
            waitFor(retry::isEnabled);
            assertEquals(View.VISIBLE, init.findViewById(R.id.initOfflineImg).getVisibility());
        } finally {
            server.start();
        }
        init.findViewById(R.id.btnInitRetry).performClick();
        assertTrue(next(init) instanceof DashboardActivity);
    }

    @Test
    public void aRequiredVersionAboveOursAsksForTheUpgrade() throws Exception {
        TestSetup.afterFirstRun();
        server.setAppVersions("99.0.0", "99.0.0");
        Activity init = splash();
        waitFor(() -> init.findViewById(R.id.btnInitRetry).getVisibility() == View.VISIBLE);
        // Expected text: to_version_or_higher filled with "99.0.0", then placed into
        // version_needs_upgrade. Retry stays disabled and nothing is started.
        assertEquals(init.getString(R.string.version_needs_upgrade, init.getString(R.string.to_version_or_higher, "99.0.0")), text(init, R.id.initProgress));
        assertFalse(init.findViewById(R.id.btnInitRetry).isEnabled());
        assertNull(shadowOf(init).getNextStartedActivity());
    }
}

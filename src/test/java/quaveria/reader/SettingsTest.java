/*
 * Drives the settings screens under Robolectric. Each test reaches SettingsActivity from the
 * Dashboard's options menu, then checks the connection status, device name, save-images consent,
 * card scheme list and details, or hard refresh, both on screen and in what AppSettings stores.
 * Before each test, TestSetup puts the app past its first run and initialises the SDK against this
 * class's server. Robolectric records started activities instead of running them, so openSettings
 * and openSchemeList chain screens by building each next activity from the Intent the previous one
 * recorded.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.text;
import static quaveria.testing.TestSetup.waitFor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.smartcard.SchemeInfo2;
import quaveria.standin.server.StandInServer;
import quaveria.testing.TestSetup;

/**
 * The settings screens' jobs, from the Dashboard's way in, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Server for this class from TestSetup; connectionStatusWithTheServerUpThenDown stops it
     * partway, and hardRefreshRunsInitAgain reads its instance count.
     */
    private final StandInServer server = TestSetup.server(getClass());
    /**
     * The Robolectric application, the same Context that AppSettings is read from in the
     * assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void initialise() throws Exception {
        TestSetup.afterFirstRun();
        // the SDK is shared by every test in this JVM: register it with this server
        TestSetup.initSdk(true);
    }

    /**
     * Builds and fully sets up the Dashboard, clicks its optOptions menu item, then builds
     * SettingsActivity from the Intent that click recorded; getNextStartedActivity removes that
     * Intent from Robolectric's queue, so it can be taken only once.
     */
    private SettingsActivity openSettings() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.optOptions);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    private SettingsCardSchemeListActivity openSchemeList(SettingsActivity settings) {
        // Precondition: the server offers two card schemes. The click goes to this count's parent
        // row, and the Intent it records opens the scheme list.
        assertEquals("2 card schemes", text(settings, R.id.app_info_scheme_count));
        ((View) settings.findViewById(R.id.app_info_scheme_count).getParent()).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsCardSchemeListActivity.class, intent).setup().get();
    }

    @Test
    public void connectionStatusWithTheServerUpThenDown() throws Exception {
        SettingsActivity settings = openSettings();
        // waitFor polls because the status only reaches the online message some time after setup
        // returns.
        waitFor(() -> text(settings, R.id.tv_app_info_connection_status).equals(settings.getString(R.string.setting_msg_online)));

        server.stop();
        // The status row's second child runs the check again; the wait skips past the transient
        // checking message, and with the server stopped the result is the unknown message rather
        // than online.
        TextView status = settings.findViewById(R.id.tv_app_info_connection_status);
        ((ViewGroup) status.getParent()).getChildAt(1).performClick();
        waitFor(() -> !status.getText().toString().equals(settings.getString(R.string.setting_msg_checkconnection)));
        assertEquals(settings.getString(R.string.setting_msg_unknown), status.getText().toString());
    }

    @Test
    public void renameTheDevice() throws Exception {
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.editTextFriendlyDeviceName)).setText("Gate 7");
        // Only the text is set, with no save or back press, yet the name is expected in
        // AppSettings straight away.
        assertEquals("Gate 7", AppSettings.getDeviceFriendlyName(context));
    }

    @Test
    public void saveImagesOnWithConsentThenOff() throws Exception {
        SettingsActivity settings = openSettings();
        SwitchCompat saveImages = settings.findViewById(R.id.switchOptionsSaveImages);
        saveImages.setChecked(true);
        // Turning the switch on first asks for WRITE_EXTERNAL_STORAGE; the grant is then reported
        // by calling onRequestPermissionsResult directly with PERMISSIONS_REQUEST_INITIALISATION,
        // as Robolectric does not deliver that callback itself.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(settings).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(SettingsActivity.PERMISSIONS_REQUEST_INITIALISATION,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        // The consent dialog follows the grant; ticking do-not-ask-again before accepting is
        // expected to turn saving on and clear the confirmation flag.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) consent.findViewById(R.id.do_not_ask_again_checkbox)).setChecked(true);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's posted work so the dialog's click handling has finished before
        // the settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getSaveImages(context));
        assertFalse(AppSettings.getSaveImagesConfirmation(context));

        // Switching off asks nothing and clears the setting at once.
        saveImages.setChecked(false);
        assertFalse(AppSettings.getSaveImages(context));
    }

    @Test
    public void refreshedSchemesShowTheServersChange() throws Exception {
        SettingsCardSchemeListActivity list = openSchemeList(openSettings());
        // The scheme is renamed on the server after the list has loaded, so only the menu refresh
        // can bring the new name.
        server.editScheme("cscs", scheme -> scheme.addProperty("name", "CSCS renamed"));

        shadowOf(list).clickMenuItem(R.id.app_info_scheme_refresh);
        // The progress bar going GONE marks the end of the refresh.
        waitFor(() -> list.progressBar.getVisibility() == View.GONE);
        ListView schemes = list.findViewById(R.id.app_info_schemes_list_view);
        boolean shown = false;
        // ORs over every row, so the renamed scheme may sit at any position.
        for (int i = 0; i < schemes.getCount(); i++) {
            shown |= ((SchemeInfo2) schemes.getItemAtPosition(i)).name.equals("CSCS renamed");
        }
        assertTrue(shown);
    }

    @Test
    public void openASchemesDetails() throws Exception {
        SettingsCardSchemeListActivity list = openSchemeList(openSettings());
        ListView schemes = list.findViewById(R.id.app_info_schemes_list_view);
        SchemeInfo2 first = (SchemeInfo2) schemes.getItemAtPosition(0);
        // performItemClick needs a row view; getView with a null convertView builds row 0's
        // afresh.
        schemes.performItemClick(schemes.getAdapter().getView(0, null, schemes), 0, 0);

        Intent intent = shadowOf(list).getNextStartedActivity();
        SettingsCardSchemeDetailsActivity details = Robolectric.buildActivity(SettingsCardSchemeDetailsActivity.class, intent).setup().get();
        assertEquals(first.name, text(details, R.id.scheme_details_name));
        assertEquals(first.description, text(details, R.id.scheme_details_description));
        assertEquals(View.VISIBLE, details.findViewById(R.id.scheme_details_logo).getVisibility());
        assertEquals(first.supportNumber, text(details, R.id.scheme_details_support_number));
        // The two counts are joined with " / ": for example, 12 render items and 3 library images
        // show as "12 / 3".
        assertEquals(first.renderItemCount + " / " + first.imageLibraryCount, text(details, R.id.scheme_details_render_counts));
    }

    @Test
    public void hardRefreshRunsInitAgain() throws Exception {
        SettingsActivity settings = openSettings();
        // Taken before the refresh, because the init screen it leads to is expected to add exactly
        // one server instance.
        int instances = server.getInstanceCount();
        // The hard refresh asks for confirmation first; accepting it finishes settings and starts
        // InitialiseSDKActivity.
        shadowOf(settings).clickMenuItem(R.id.menu_hard_refresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        Intent intent = shadowOf(settings).getNextStartedActivity();
        InitialiseSDKActivity init = Robolectric.buildActivity(InitialiseSDKActivity.class, intent).setup().get();
        // awaitStarted waits for init to start its next screen, which must be the Dashboard.
        assertEquals(DashboardActivity.class.getName(), TestSetup.awaitStarted(init).getComponent().getClassName());
        assertEquals(instances + 1, server.getInstanceCount());
    }
}

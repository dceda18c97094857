package quaveria.reader.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import quaveria.global.AppMain;
import quaveria.reader.NFCReadCardActivity;
import quaveria.reader.Preferences;
import quaveria.reader.QuaveRiaReaderActivity;
import quaveria.reader.R;
import quaveria.reader.SkillSightActivityFragment;
import quaveria.reader.TabbedDisplayActivity;
import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.RealTabHostShadow;
import quaveria.testing.StandInIsoDepShadow;
import quaveria.util.RenderPackLoader;

/**
 * The older screens' jobs, from QuaveRiaReaderActivity, against the stand-in server and cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInIsoDepShadow.class, RealTabHostShadow.class, RealTabHostShadow.TabSpec.class,
        RealTabHostShadow.EmbeddedActivities.class})
public class OldScreensJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
        AppMain.serviceNode = server.getVircardaUrl();
        AppMain.apiKey = server.getVircardaApiKey();
        AppMain.serviceUrl = AppMain.syncHostUrl = server.getManagementUrl();
        AppMain.syncHostKey = AppMain.webServiceKey = server.getApiKey();
        AppMain.webServiceUrl = server.getManagementUrl() + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc";
        AppMain.brandingUrl = AppMain.webServiceUrl + "/GetBranding";
        AppMain.brandingChecked = false;
        AppMain.offlineMode = false;
        Preferences.setDeviceName(context, "Gate 1");
        Preferences.setAdvertsHidden(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The dashboard, started once its render pack has come from the server. */
    private QuaveRiaReaderActivity dashboard() throws InterruptedException {
        QuaveRiaReaderActivity activity = Robolectric.buildActivity(QuaveRiaReaderActivity.class).setup().get();
        File pack = new File(context.getFilesDir(), RenderPackLoader.FILE_NAME);
        waitFor(pack::exists);
        return activity;
    }

    /** Scans the card's QR code on the dashboard: the capture screen's result is the code's text. */
    private Intent scan(QuaveRiaReaderActivity activity, String cardId) throws InterruptedException {
        activity.onClickReadMSWQRCode(null);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals("quaveria.reader.QRCodeCaptureActivity", capture.getComponent().getClassName());
        String qr = JsonParser.parseString(server.dynamicQr(cardId)).getAsJsonObject().get("dt").getAsString();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The activity of a tab of the card's tabs, once shown. */
    private static Activity tab(TabbedDisplayActivity tabs, int index) {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        host.setCurrentTab(index);
        return tabs.getLocalActivityManager().getActivity(host.getCurrentTabTag());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aQrCodeReadShowsTheCardInTabs() throws Exception {
        Intent shown = scan(dashboard(), "cscs-1003");
        assertEquals(TabbedDisplayActivity.class.getName(), shown.getComponent().getClassName());

        TabbedDisplayActivity tabs = Robolectric.buildActivity(TabbedDisplayActivity.class, shown).setup().get();
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        assertEquals(4, host.getTabWidget().getTabCount());
        assertEquals("SkillSight", ((TextView) host.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).getText());
        assertEquals("siteaccess", ((TextView) host.getTabWidget().getChildTabViewAt(3).findViewById(android.R.id.title)).getText());
        assertEquals("Card data has been verified online", text(tab(tabs, 0), R.id.tvSyncResult));
        assertNotNull(((ImageView) tab(tabs, 0).findViewById(R.id.imgViewCard)).getDrawable());
        assertEquals("Mr D PATEL", text(tab(tabs, 1), R.id.txtIssuedTo));
        assertEquals("June 2030", text(tab(tabs, 1), R.id.txtExpires));
        assertEquals(3, ((ListView) tab(tabs, 2).findViewById(R.id.ntdlist)).getAdapter().getCount());
        WebView applet = (WebView) tab(tabs, 3).findViewById(R.id.webView1);
        assertTrue(shadowOf(applet).getLastLoadDataWithBaseURL().data.contains("Inducted at Riverside Plaza"));
    }

    /** Taps the card on the NFC screen opened from the dashboard, with its "Go online" switch as given. */
    private TabbedDisplayActivity tapOnNfcScreen(String cardId, boolean online) throws Exception {
        Preferences.setOnline(context, online);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        QuaveRiaReaderActivity dashboard = dashboard();
        dashboard.onClickNFCRead(null);
        ActivityController<NFCReadCardActivity> nfc = Robolectric.buildActivity(NFCReadCardActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        nfc.newIntent(StandInIsoDepShadow.intentFor(StandInCard.load(cardId)));
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(nfc.get()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(TabbedDisplayActivity.class, shown[0]).setup().get();
    }

    @Test
    public void anNfcReadOfflineIsShown() throws Exception {
        TabbedDisplayActivity tabs = tapOnNfcScreen("cscs-1003", false);
        assertEquals("Offline Read Only", text(tab(tabs, 0), R.id.tvSyncResult));
        assertEquals("10098765", text(tab(tabs, 1), R.id.txtCSCSNo));
    }

    @Test
    public void anNfcReadWithSyncIsShown() throws Exception {
        TabbedDisplayActivity tabs = tapOnNfcScreen("cscs-1003", true);
        assertEquals("Synchronisation Successful!", text(tab(tabs, 0), R.id.tvSyncResult));
        assertEquals("True", text(tab(tabs, 1), R.id.txtSyncSuccessful));
    }

    @Test
    public void skillSightFiltersLoadsMoreAndDownloadsACertificate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TabbedDisplayActivity tabs = Robolectric.buildActivity(TabbedDisplayActivity.class, scan(dashboard(), "cscs-1003")).setup().get();
        SkillSightActivityFragment skillSight = (SkillSightActivityFragment) tab(tabs, 2);
        ListView list = (ListView) skillSight.findViewById(R.id.ntdlist);

        ((Spinner) skillSight.findViewById(R.id.spinnerProvider)).setSelection(2); // All, Medic Skills Ltd, Northgate Training Ltd
        skillSight.findViewById(R.id.checkBoxIncorporated).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        skillSight.findViewById(R.id.btnLoadMore).performClick();
        // the server's record adds an incorporated course; the spinners go back to their saved choices (none: All)
        waitFor(() -> list.getAdapter().getCount() == 3);

        list.getAdapter().getView(0, null, list).performClick(); // Working at Height, with its certificate
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = (ListView) skillSight.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.lvCertificates);
        files.performItemClick(files.getChildAt(0), 0, 0);
        Intent[] viewed = new Intent[1];
        waitFor(() -> (viewed[0] = shadowOf(skillSight).getNextStartedActivity()) != null);
        assertEquals("application/pdf", viewed[0].getType());
        assertTrue(new String(Files.readAllBytes(new File(viewed[0].getData().getPath()).toPath())).contains("Working at Height certificate"));
    }
}

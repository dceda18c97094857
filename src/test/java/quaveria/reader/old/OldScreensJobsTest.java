/*
 * Drives the older screens that start at QuaveRiaReaderActivity under Robolectric. It covers QR
 * scans and NFC taps shown in TabbedDisplayActivity's tabs, SkillSight's filters, extra courses
 * and certificate download, and the dashboard's counts, branding and adverts. It also covers the
 * options screen's save prompt and a repeated QR read. Each test starts a new StandInServer, and
 * because AppMain's fields are static, its endpoints, keys and flags are set afresh so that values
 * such as offlineMode or syncHostKey changed by one test do not reach the next. The shadows named
 * in @Config carry card reads over IsoDep and let the tab host hold its embedded activities.
 * Screens are chained by building each activity from the Intent the previous one recorded, with
 * awaitStarted where that start follows background work.
 */
package quaveria.reader.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.awaitStarted;
import static quaveria.testing.TestSetup.next;
import static quaveria.testing.TestSetup.text;
import static quaveria.testing.TestSetup.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.card.CardDataHelper;
import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;
import quaveria.global.AppMain;
import quaveria.reader.DisplayCardActivity;
import quaveria.reader.NFCReadCardActivity;
import quaveria.reader.OptionsActivity;
import quaveria.reader.Preferences;
import quaveria.reader.QRCodeReadOfflineActivity;
import quaveria.reader.QuaveRiaReaderActivity;
import quaveria.reader.R;
import quaveria.reader.SkillSightActivityFragment;
import quaveria.reader.SwipesListActivity;
import quaveria.reader.TabbedDisplayActivity;
import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.RealTabHostShadow;
import quaveria.testing.StandInIsoDepShadow;
import quaveria.util.RenderPackLoader;
import rpl.android.cscs.common.AdvertActivity;
import swipe.CardSession;
import swipe.SwipeDatabase;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

/**
 * The older screens' jobs, from QuaveRiaReaderActivity, against the stand-in server and cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInIsoDepShadow.class, RealTabHostShadow.class, RealTabHostShadow.TabSpec.class,
        RealTabHostShadow.EmbeddedActivities.class})
public class OldScreensJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // A new server for each test, started in startServer and stopped in stopServer.
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
        // Points every AppMain endpoint and key at this test's server before any screen reads
        // them; webServiceUrl is the management URL plus the service path, and brandingUrl is that
        // URL plus /GetBranding.
        AppMain.serviceNode = server.getVircardaUrl();
        AppMain.apiKey = server.getVircardaApiKey();
        AppMain.serviceUrl = AppMain.syncHostUrl = server.getManagementUrl();
        AppMain.syncHostKey = AppMain.webServiceKey = server.getApiKey();
        AppMain.webServiceUrl = server.getManagementUrl() + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc";
        AppMain.brandingUrl = AppMain.webServiceUrl + "/GetBranding";
        // brandingChecked is reset so the dashboard fetches branding again, and offlineMode starts
        // false unless a test sets it.
        AppMain.brandingChecked = false;
        AppMain.offlineMode = false;
        Preferences.setDeviceName(context, "Gate 1");
        // Adverts start hidden so the dashboard starts no AdvertActivity;
        // advertsOnceHiddenStayHidden turns them back on.
        Preferences.setAdvertsHidden(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        // Stopped after each test, whether it passed or failed.
        server.stop();
    }

    /** The dashboard, started once its render pack has come from the server. */
    private QuaveRiaReaderActivity dashboard() throws InterruptedException {
        QuaveRiaReaderActivity activity = Robolectric.buildActivity(QuaveRiaReaderActivity.class).setup().get();
        // The test continues only once the render pack file from the server exists in filesDir.
        File pack = new File(context.getFilesDir(), RenderPackLoader.FILE_NAME);
        waitFor(pack::exists);
        return activity;
    }

    /** A dynamic QR code of the card, as its holder shows it. */
    private String qrCode(String cardId) {
        // The server's dynamicQr answer is JSON; the text a holder's QR code carries is its "dt"
        // field.
        return JsonParser.parseString(server.dynamicQr(cardId)).getAsJsonObject().get("dt").getAsString();
    }

    /** Scans a QR code on the dashboard: the capture screen's result is the code's text. */
    private static void scanText(QuaveRiaReaderActivity activity, String qr) {
        // The dashboard's QR button is expected to start QRCodeCaptureActivity; instead of a scan,
        // that screen's result is handed straight back with the code in the SCAN_RESULT extra.
        activity.onClickReadMSWQRCode(null);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals("quaveria.reader.QRCodeCaptureActivity", capture.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    /** Scans the card's QR code on the dashboard; gives the screen that then opens. */
    private Intent scan(QuaveRiaReaderActivity activity, String cardId) throws InterruptedException {
        scanText(activity, qrCode(cardId));
        // The screen a read leads to starts only after the scan has been processed, so
        // awaitStarted waits for it.
        return awaitStarted(activity);
    }

    /** The activity of a tab of the card's tabs, once shown. */
    private static Activity tab(TabbedDisplayActivity tabs, int index) {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // The tab is made current before its activity is looked up in the LocalActivityManager by
        // the tab's tag.
        host.setCurrentTab(index);
        return tabs.getLocalActivityManager().getActivity(host.getCurrentTabTag());
    }

    @Test
    public void aQrCodeReadShowsTheCardInTabs() throws Exception {
        Intent shown = scan(dashboard(), "cscs-1003");
        assertEquals(TabbedDisplayActivity.class.getName(), shown.getComponent().getClassName());

        TabbedDisplayActivity tabs = Robolectric.buildActivity(TabbedDisplayActivity.class, shown).setup().get();
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // Four tabs: the card image and sync result, the card details, SkillSight with three
        // courses, and the site-access applet, whose WebView is loaded with the induction text.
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

        // the card's display options: "Show back" turns the card over
        DisplayCardActivity card = (DisplayCardActivity) tab(tabs, 0);
        card.onContextItemSelected(new RoboMenuItem(R.id.optHide));
        assertEquals(1, ((ViewFlipper) card.findViewById(R.id.viewFlipper1)).getDisplayedChild());
    }

    /** Taps the card on the NFC screen opened from the dashboard, with its "Go online" switch as given. */
    private TabbedDisplayActivity tapOnNfcScreen(QuaveRiaReaderActivity dashboard, String cardId, boolean online) throws Exception {
        // The online preference decides whether the tap is only read or also synced; the NFC
        // feature is declared before the dashboard's NFC button is pressed.
        Preferences.setOnline(context, online);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        dashboard.onClickNFCRead(null);
        ActivityController<NFCReadCardActivity> nfc = Robolectric.buildActivity(NFCReadCardActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        // The card's Intent goes to the open NFC screen, and next builds the tabs screen it
        // starts.
        nfc.newIntent(StandInIsoDepShadow.intentFor(StandInCard.load(cardId)));
        return next(nfc.get());
    }

    @Test
    public void anNfcReadOfflineIsShown() throws Exception {
        TabbedDisplayActivity tabs = tapOnNfcScreen(dashboard(), "cscs-1003", false);
        // On an offline read the sync line says so, and tab 1 still shows the CSCS number read
        // from the card.
        assertEquals("Offline Read Only", text(tab(tabs, 0), R.id.tvSyncResult));
        assertEquals("10098765", text(tab(tabs, 1), R.id.txtCSCSNo));
    }

    @Test
    public void anNfcReadWithSyncIsShown() throws Exception {
        TabbedDisplayActivity tabs = tapOnNfcScreen(dashboard(), "cscs-1003", true);
        // With the online preference on, tab 1 reports the sync as "True".
        assertEquals("Synchronisation Successful!", text(tab(tabs, 0), R.id.tvSyncResult));
        assertEquals("True", text(tab(tabs, 1), R.id.txtSyncSuccessful));
    }

    @Test
    public void skillSightFiltersLoadsMoreAndDownloadsACertificate() throws Exception {
        // Storage permission is granted up front for the certificate download at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TabbedDisplayActivity tabs = Robolectric.buildActivity(TabbedDisplayActivity.class, scan(dashboard(), "cscs-1003")).setup().get();
        SkillSightActivityFragment skillSight = (SkillSightActivityFragment) tab(tabs, 2);
        ListView list = (ListView) skillSight.findViewById(R.id.ntdlist);

        ((Spinner) skillSight.findViewById(R.id.spinnerProvider)).setSelection(2); // All, Medic Skills Ltd, Northgate Training Ltd
        // Ticking incorporated with Northgate Training Ltd chosen leaves two of the three courses;
        // the looper is idled so the filter has run.
        skillSight.findViewById(R.id.checkBoxIncorporated).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        skillSight.findViewById(R.id.btnLoadMore).performClick();
        // the server's record adds an incorporated course; the spinners go back to their saved choices (none: All)
        waitFor(() -> list.getAdapter().getCount() == 3);

        list.getAdapter().getView(0, null, list).performClick(); // Working at Height, with its certificate
        // Idling lets the certificate dialog fragment, tagged "dialog", appear.
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = (ListView) skillSight.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.lvCertificates);
        // Clicking the first file starts a viewer; its Intent is expected to be application/pdf,
        // and the file it points to must hold the certificate's text.
        files.performItemClick(files.getChildAt(0), 0, 0);
        Intent viewed = awaitStarted(skillSight);
        assertEquals("application/pdf", viewed.getType());
        assertTrue(new String(Files.readAllBytes(new File(viewed.getData().getPath()).toPath())).contains("Working at Height certificate"));
    }

    @Test
    public void skillSightsCertificateListOutlivesARotation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TabbedDisplayActivity tabs = Robolectric.buildActivity(TabbedDisplayActivity.class, scan(dashboard(), "cscs-1003")).setup().get();
        // SkillSight is built on its own from the tab's Intent, giving a controller whose
        // recreate() rotates it.
        ActivityController<SkillSightActivityFragment> screen =
                Robolectric.buildActivity(SkillSightActivityFragment.class, tab(tabs, 2).getIntent()).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.ntdlist);
        list.getAdapter().getView(0, null, list).performClick(); // Working at Height, with its certificate
        shadowOf(Looper.getMainLooper()).idle();

        SkillSightActivityFragment rotated = screen.recreate().get();
        // After recreation the fragment manager has restored the "dialog" fragment, and its file
        // list still opens the PDF.
        ListView files = (ListView) rotated.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.lvCertificates);
        files.performItemClick(files.getChildAt(0), 0, 0);
        assertEquals("application/pdf", awaitStarted(rotated).getType());
    }

    @Test
    public void skillSightContentThatIsNotXmlShowsNoLists() {
        // The content stops inside an attribute, so it is not well-formed XML; the screen is
        // expected to leave the provider spinner without an adapter and to take the filter click
        // without throwing.
        Intent applet = new Intent(context, SkillSightActivityFragment.class).putExtra("content", "<qualifications><qual Title=");
        SkillSightActivityFragment skillSight = Robolectric.buildActivity(SkillSightActivityFragment.class, applet).setup().get();
        assertNull(((Spinner) skillSight.findViewById(R.id.spinnerProvider)).getAdapter());
        skillSight.findViewById(R.id.checkBoxIncorporated).performClick(); // nothing to filter
    }

    @Test
    public void theDashboardCountsPendingUnreadAndRejectedReads() throws Exception {
        // Offline mode keeps both QR reads pending and sends the first read to
        // QRCodeReadOfflineActivity.
        AppMain.offlineMode = true;
        QuaveRiaReaderActivity dashboard = dashboard();
        assertEquals(QRCodeReadOfflineActivity.class.getName(), scan(dashboard, "cscs-1001").getComponent().getClassName());
        scan(dashboard, "cscs-1002");
        // the offline reads' later outcome, as the background check records it: one refused, one card verified (unread)
        SwipeDatabase db = new SwipeDatabase(context).open();
        // Worked counts: of the two pending reads, one is rejected here, leaving 1 pending and 1
        // rejected; the card result recorded next adds 1 unread.
        db.rejectCachedSwipe(db.getCachedSwipes(enumCachedSwipeStatus.PENDING).get(0).id, "This QR code has expired.");
        CSCSCardInfo card = new CSCSCardInfo();
        // Every text field of the card is "X", and one 90 by 60 bitmap serves as both images.
        card.title = card.initial = card.surname = card.cscsRegNo = card.type = card.issuedBy = card.printDate = card.expiryDate = "X";
        Bitmap image = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        CardDataHelper.addCardResult(db, new CardSession(context), card, image, image, enumCardReadMethod.QRCODE, 0L, 0f, 0f, true, false, "", 0L, null);
        // After this broadcast and an idle looper, the dashboard is expected to show the new
        // counts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_ACTION_ALL_OFFLINE_QRCODE_SCHEDULE_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.pending_stats_count, R.id.unread_stats_count, R.id.rejected_stats_count}) {
            assertEquals("1", text(dashboard, id));
        }
        assertEquals(View.GONE, dashboard.findViewById(R.id.main_dashboard_image).getVisibility());
        // With counts shown, the main image and indicator_inflater_row1 are hidden, and the
        // pending row opens SwipesListActivity.
        assertEquals(View.GONE, dashboard.findViewById(R.id.indicator_inflater_row1).getVisibility());
        dashboard.findViewById(R.id.pending_indicator_table_row).performClick();
        assertEquals(SwipesListActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDashboardShowsTheServersBrandingImage() throws Exception {
        ImageView image = (ImageView) dashboard().findViewById(R.id.main_dashboard_image);
        // the server's branding image is 50 pixels wide, the dashboard's own image 48
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 50);
        // Once the image has loaded, the branding is also stored in Preferences.
        assertNotNull(Preferences.getStoredBranding(context));
    }

    @Test
    public void changedOptionsAreSaved() throws Exception {
        QuaveRiaReaderActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.optOptions);
        // The name and the online box change; back then shows a save prompt instead of finishing,
        // and accepting it saves both and finishes the screen.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ((EditText) options.findViewById(R.id.editTextFriendlyDeviceName)).setText("Gate 2");
        options.findViewById(R.id.chkOnline).performClick();
        pressBack(options);
        assertFalse(options.isFinishing()); // the save prompt waits for its answer
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Gate 2", Preferences.getDeviceName(context));
        assertTrue(Preferences.isGoOnlineEnabled(context));
        assertTrue(options.isFinishing());
    }

    private static void pressBack(Activity screen) {
        // Both key events are sent because Activity tracks the back key's press and acts on its
        // release.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void untickingSaveImagesAloneIsSaved() throws Exception {
        // Only the save-images box changes, from on to off; that single change must still raise
        // the save prompt and be saved.
        Preferences.setSaveImages(context, true);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.chkSaveImages).performClick();
        pressBack(options);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Preferences.getSaveImages(context));
    }

    @Test
    public void advertsOnceHiddenStayHidden() throws Exception {
        Preferences.setAdvertsHidden(context, false);
        QuaveRiaReaderActivity dashboard = dashboard();
        // With adverts on, the dashboard's first started Intent is for AdvertActivity.
        Intent advertShown = shadowOf(dashboard).getNextStartedActivity();
        AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, advertShown).setup().get();
        advert.findViewById(rpl.android.cscs.common.R.id.chkHideAdverts).performClick();
        advert.findViewById(rpl.android.cscs.common.R.id.btnClose).performClick();
        // The advert's result code and Intent are passed back to the dashboard by hand; afterwards
        // the hide setting holds and a new dashboard starts nothing.
        shadowOf(dashboard).receiveResult(advertShown, shadowOf(advert).getResultCode(), shadowOf(advert).getResultIntent());

        assertTrue(Preferences.advertsHidden(context));
        assertNull(shadowOf(dashboard()).getNextStartedActivity());
    }

    @Test
    public void aQrCodeAlreadyReadIsNotReadAgain() throws Exception {
        AppMain.offlineMode = true;
        QuaveRiaReaderActivity dashboard = dashboard();
        String qr = qrCode("cscs-1001");
        scanText(dashboard, qr);
        // The wait takes the first read's started Intent off the queue, so the final null check
        // sees only what the second scan started.
        waitFor(() -> shadowOf(dashboard).getNextStartedActivity() != null);

        // Scanning the same QR text again brings the already-read dialog instead of a screen.
        scanText(dashboard, qr);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("already been read"));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void aRefusedSyncStillShowsTheCardWithTheSyncError() throws Exception {
        QuaveRiaReaderActivity dashboard = dashboard();
        // The key is changed only after the dashboard has fetched its render pack, so just the
        // sync is refused; the card is still shown, with the sync error and "False".
        AppMain.syncHostKey = "not-the-key";
        TabbedDisplayActivity tabs = tapOnNfcScreen(dashboard, "cscs-1003", true);
        assertTrue(text(tab(tabs, 0), R.id.tvSyncResult).contains("error when syncing a card"));
        assertEquals("False", text(tab(tabs, 1), R.id.txtSyncSuccessful));
    }
}

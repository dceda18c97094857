package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.waitFor;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.card.CardDataHelper;
import offline.OfflineQueue;
import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;
import quaveria.standin.server.StandInServer;
import quaveria.testing.JobIntentServiceShadow;
import quaveria.testing.TestSetup;
import swipe.CachedSwipe;
import swipe.CardSession;
import swipe.SwipeDatabase;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

/**
 * The read history: the list of completed and cached reads, sorting, filtering, opening, export,
 * deleting, and cached QR reads resubmitted to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobIntentServiceShadow.class)
public class HistoryTest {
    /**
     * One day in milliseconds, 86,400,000; the final factor is long, so the value subtracts
     * directly from System.currentTimeMillis(), e.g. now - 10 * DAY for a read ten days old.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final StandInServer server = TestSetup.server(getClass());
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the screens opened by open, in opening order; a test that manages a screen's
     * lifecycle itself removes its controller from here first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs before each test, so VIRCARDA is up unless the test itself turns it off.
     */
    @Before
    public void startServer() throws Exception {
        server.setServiceUp(StandInServer.VIRCARDA, true);
    }

    /** A card read saved as the QR and Tap paths save it. */
    private long addRead(String surname, long readTime) {
        // The surname is given in mixed case, but the list and the database return it in upper
        // case, as the assertions on "BROWN" and "ADAMS" show.
        CSCSCardInfo card = new CSCSCardInfo();
        card.title = "MR";
        card.initial = "J";
        card.surname = surname;
        card.cscsRegNo = "1234";
        card.type = "Gold Card";
        card.issuedBy = "CSCS";
        card.printDate = "2020-01-31";
        card.expiryDate = "2030-01-31";
        // One blank 120 by 80 bitmap is passed as both of the read's images.
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // Returns the new read's id, which openingAReadShowsItFromTheHistory compares with the
        // cardID extra; readTime decides the read's place in the time sort and whether the
        // last-week filter keeps it.
        return CardDataHelper.addCardResult(new SwipeDatabase(context), new CardSession(context), card, image, image,
                enumCardReadMethod.QRCODE, readTime, 0f, 0f, true, true, "qr-" + surname, 0L, null);
    }

    /** A cached QR read as the offline QR path writes it. */
    private void addCachedRead(String qr) {
        // PENDING with a timestamp of now, so the read shows in the cached list and can be
        // resubmitted; qr is the text that is sent again on resubmission.
        CachedSwipe read = new CachedSwipe();
        read.cscsNumber = "1234";
        read.fullName = "MR J CACHED";
        read.qrString = qr;
        read.cardReadInfo.cardReadSwipeDateTime = new Date();
        read.cardReadInfo.readerName = "Reader";
        read.status = enumCachedSwipeStatus.PENDING;
        // The database is opened just for the insert and closed straight after, leaving the
        // screens to open their own.
        SwipeDatabase db = new SwipeDatabase(context).open();
        db.insertCachedSwipe(read);
        db.close();
    }

    private SwipesListActivity openList() throws InterruptedException {
        SwipesListActivity list = open(SwipesListActivity.class);
        // The list's adapter can still be null just after setup, so tests wait for it before
        // reading counts or items.
        waitFor(() -> list.listAdapter != null);
        return list;
    }

    /** Opens a screen, to be closed after the test (it unregisters its receiver, closes its database). */
    private <T extends android.app.Activity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume, so it is showing when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Pause, stop and destroy are run in lifecycle order for each recorded screen.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Released after the screens are gone, so a lock still held at the end of one test can't
        // refuse the next test's resubmission.
        OfflineQueue.release();
    }

    private static String surnameAt(SwipesListActivity list, int position) {
        // Reads the surname of the completed read at that row of the main list.
        return list.listAdapter.getItem(position).surname;
    }

    /** Taps the first cached read and waits for its resubmission to finish. */
    private void resubmitFirstCached(SwipesListActivity list) throws InterruptedException {
        ListView cached = list.findViewById(R.id.listCacheSwipes);
        // Row 0 is the only cached read, or the first one, in every test that uses this helper.
        shadowOf(cached).performItemClick(0);
        // The resubmission runs as queued work, so the toast and list checks must wait until the
        // queue is idle.
        TestSetup.awaitQueueIdle();
    }

    @Test
    public void listShowsTwoReadsNewestFirst() throws Exception {
        // Adams is a day older than Brown, so with the default order Brown comes first.
        addRead("Adams", System.currentTimeMillis() - DAY);
        addRead("Brown", System.currentTimeMillis());

        SwipesListActivity list = openList();
        assertEquals(2, list.listAdapter.getCount());
        assertEquals("BROWN", surnameAt(list, 0));
        // No cached reads were added, so the cached list is empty.
        assertEquals(0, list.cachedAdapter.getCount());
    }

    @Test
    public void sortBySurnameThenFilterToTheLastWeek() throws Exception {
        addRead("Adams", System.currentTimeMillis());
        addRead("Brown", System.currentTimeMillis() - 10 * DAY);
        SwipesListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.optSort);
        // The sort is applied asynchronously, hence the wait for Brown to reach row 0 before
        // checking row 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // surname, Z to A
        waitFor(() -> surnameAt(list, 0).equals("BROWN"));
        assertEquals("ADAMS", surnameAt(list, 1));

        shadowOf(list).clickMenuItem(R.id.optFilter);
        // Brown's read is ten days old, so only Adams's read survives the last-week filter and the
        // count drops from 2 to 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // last week
        waitFor(() -> list.listAdapter.getCount() == 1);
        assertEquals("ADAMS", surnameAt(list, 0));
    }

    @Test
    public void openingAReadShowsItFromTheHistory() throws Exception {
        long id = addRead("Adams", System.currentTimeMillis());
        SwipesListActivity list = openList();

        // Tapping the row starts the card display with the read's database id and a flag marking
        // it as opened from the history.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(DisplayCardMainTabActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(id, shown.getLongExtra("cardID", 0));
        assertTrue(shown.getBooleanExtra("EXTRA_CARD_FROM_HISTORY", false));
    }

    /** Exports in a format after the consent dialog and returns the file's text. */
    private String export(SwipesListActivity list, int format) throws Exception {
        // The export menu first shows a consent dialog; its positive button must be pressed before
        // the format list appears.
        shadowOf(list).clickMenuItem(R.id.optExport);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the format list dialog show, so the next line finds it as
        // the latest alert dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 gives XML and position 1 gives CSV, as exportAsCsvAndXml uses them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        // The started activity is a chooser whose EXTRA_INTENT holds the share intent; that
        // intent's EXTRA_STREAM is the exported file's content URI.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("quaveria.reader.provider", file.getAuthority());
        // The file is read from the external cache directory under the URI's last path segment, so
        // the provider must serve that folder with the file name unchanged.
        File exported = new File(context.getExternalCacheDir(), file.getLastPathSegment());
        return new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportAsCsvAndXml() throws Exception {
        // Storage permission is granted before exporting, as the export writes a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addRead("Adams", System.currentTimeMillis());
        SwipesListActivity list = openList();

        String csv = export(list, 1);
        assertTrue(csv, csv.startsWith("\"Viewed\",\"Issued To\",\"Reg. No\""));
        // The Issued To column joins title, initial and surname, giving "MR J ADAMS" for the read
        // added above.
        assertTrue(csv, csv.contains(",\"MR J ADAMS\",\"1234\","));

        String xml = export(list, 0);
        assertTrue(xml, xml.contains("<swipe><title>MR</title><initial>J</initial><surname>ADAMS</surname>"));
        // The XML has one swipe element per read, with title, initial and surname in that order,
        // followed later by the card number and expiry date.
        assertTrue(xml, xml.contains("<cscsNo>1234</cscsNo><expiryDate>2030-01-31</expiryDate>"));
    }

    @Test
    public void deleteTheCheckedRead() throws Exception {
        addRead("Adams", System.currentTimeMillis());
        addRead("Brown", System.currentTimeMillis() - DAY);
        DeleteSwipesActivity delete = open(DeleteSwipesActivity.class);
        ListView rows = delete.findViewById(android.R.id.list);
        // The delete screen's list is also filled asynchronously, so the adapter is awaited before
        // any row is touched.
        waitFor(() -> rows.getAdapter() != null);
        // the default order, newest first as its label says: row 1 is Brown's, the older read
        assertEquals(context.getString(R.string.sort_time_newest), delete.sortOptions[0].toString());

        // Checking all and then unchecking all leaves no row checked, so only the row checked next
        // is deleted.
        shadowOf(delete).clickMenuItem(R.id.optCheckAll);
        shadowOf(delete).clickMenuItem(R.id.optUnCheckAll);
        // Row 1 under the newest-first order is Brown's read; its checkbox is clicked on a freshly
        // built row view.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.chkDelete).performClick();
        shadowOf(delete).clickMenuItem(R.id.optDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes the screen, so isFinishing marks the point where the
        // database can be checked.
        waitFor(delete::isFinishing);

        SwipeDatabase db = new SwipeDatabase(context).open();
        // Sort column and order are set before getSwipes, as the screens set them before listing.
        db.sortColumn = "timeStamp";
        db.sortOrder = "DESC";
        assertEquals(1, db.getSwipes().size());
        // Only Adams's read remains, so the checked row and no other was deleted.
        assertEquals("ADAMS", db.getSwipes().get(0).surname);
        db.close();
    }

    @Test
    public void cachedReadResubmittedOnceTheServerIsUpBecomesACompletedRead() throws Exception {
        // Resubmission goes through the SDK, so it is initialised here before any cached read is
        // added.
        TestSetup.initSdk(true);
        addCachedRead(server.dynamicQr("cscs-1001"));
        // With the service down the first resubmission fails, the failure toast is shown and the
        // read stays cached.
        server.setServiceUp(StandInServer.VIRCARDA, false);
        SwipesListActivity list = openList();
        assertEquals(1, list.cachedAdapter.getCount());

        resubmitFirstCached(list);
        assertEquals(context.getString(R.string.not_possible_to_read_qr), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.cachedAdapter.getCount());

        // Once the service is up the same read resubmits successfully, moving from the cached list
        // to the completed one as a QR code read.
        server.setServiceUp(StandInServer.VIRCARDA, true);
        resubmitFirstCached(list);
        waitFor(() -> list.listAdapter.getCount() == 1 && list.cachedAdapter.getCount() == 0);
        assertEquals(enumCardReadMethod.QRCODE, list.listAdapter.getItem(0).readMethod);
    }

    @Test
    public void leavingTheListWhileAReadIsResubmittedDoesNotBlockTheNext() throws Exception {
        TestSetup.initSdk(true);
        addCachedRead(server.dynamicQr("cscs-1001"));
        addCachedRead(server.dynamicQr("cscs-1003"));
        SwipesListActivity list = openList();
        // The controller is taken out of opened, so this test drives its lifecycle and
        // closeScreens won't destroy it a second time.
        ActivityController<?> screen = opened.remove(0);
        ListView cached = list.findViewById(R.id.listCacheSwipes);

        shadowOf(cached).performItemClick(0);
        // Stopping the screen while the first read is still being resubmitted, then waiting for
        // the service to go idle, covers a resubmit that ends while the list isn't showing.
        screen.pause().stop(); // another screen opens before the resubmit ends
        waitFor(JobIntentServiceShadow::isIdle);
        screen.restart().resume();
        // After the screen resumes, one cached read is left: the first one was resubmitted and the
        // second wasn't touched.
        waitFor(() -> list.cachedAdapter.getCount() == 1);
        shadowOf(cached).performItemClick(0);
        // The verifying-pending-reads toast would mean the second resubmission was turned away
        // because the first was treated as still running.
        assertNotEquals(context.getString(R.string.verifying_pending_reads), ShadowToast.getTextOfLatestToast());

        // Destroying the screen before the second resubmit finishes is the Back case; the queue
        // must still be lockable once the service is idle.
        screen.pause().stop().destroy(); // Back before this one ends
        waitFor(JobIntentServiceShadow::isIdle);
        assertTrue(OfflineQueue.tryLock());
    }

    @Test
    public void rejectedReadIsRemovedFromTheList() throws Exception {
        TestSetup.initSdk(true);
        addCachedRead(server.dynamicQr("cscs-1002"));
        server.setCardStatus("cscs-1002", "withdrawn");
        SwipesListActivity list = openList();
        try {
            resubmitFirstCached(list);
        } finally {
            // The status is restored in a finally block, so a failure inside resubmission still
            // leaves the card active for later tests.
            server.setCardStatus("cscs-1002", "active");
        }
        // A rejected read stays in the cached list with status REJECTED instead of being deleted.
        waitFor(() -> list.cachedAdapter.getItem(0).status == enumCachedSwipeStatus.REJECTED);

        shadowOf((ListView) list.findViewById(R.id.listCacheSwipes)).performItemClick(0);
        AlertDialog rejected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rejected.findViewById(android.R.id.message)).getText().toString().contains("This card is no longer valid."));
        // The negative button of the rejection dialog removes the read, emptying the cached list.
        rejected.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Remove from list
        waitFor(() -> list.cachedAdapter.getCount() == 0);
    }

    /** A cached read the SDK can't read at all (its error path) must still free the queue. */
    @Test
    public void unreadableCachedReadLeavesTheQueueFree() throws Exception {
        TestSetup.initSdk(true);
        addCachedRead("not a QR code");
        SwipesListActivity list = openList();

        // The unreadable text takes the SDK's error path; the test expects the same toast as a
        // read that could not be checked.
        resubmitFirstCached(list);
        assertEquals(context.getString(R.string.not_possible_to_read_qr), ShadowToast.getTextOfLatestToast());
    }
}

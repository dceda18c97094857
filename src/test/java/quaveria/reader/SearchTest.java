/*
 * Robolectric tests of card search: form opens a Dashboard, skips its tutorial and fills in the
 * search form, results sends it and waits for the results screen, and show opens the only result's
 * card screen. Screens are obtained with next, which gives the screen the previous one started.
 * initialise clears FileProvider's cached roots and initialises the SDK again before each test, so
 * downloads land in this test's files folder. Card tabs are found by paging through the ViewPager
 * until a fragment of the wanted type has a view; downloads are checked by the viewer intent and
 * the saved file's contents.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quaveria.testing.TestSetup.awaitStarted;
import static quaveria.testing.TestSetup.next;
import static quaveria.testing.TestSetup.waitFor;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quaveria.testing.TestSetup;

/**
 * Card search from the Dashboard's search action, and the found card's CITB, CourseSight and
 * attachment downloads, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void initialise() throws Exception {
        TestSetup.server(getClass());
        // FileProvider keeps the first test's file roots; each test has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so it is made accessible before being
        // read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the SDK may still be registered with another test class's server
        TestSetup.initSdk(true);
    }

    /** The Dashboard's search action: the search form, filled in. */
    private static SearchActivity form(String regNo, String surname) throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The tutorial is started first on this Dashboard, so it is taken off the started list
        // before the search action is tapped.
        shadowOf(dashboard).getNextStartedActivity(); // the first run's tutorial
        dashboard.findViewById(R.id.dashboard_secondary_action).performClick();
        // The secondary action starts the search form, returned here as a running screen.
        SearchActivity search = next(dashboard);
        ((EditText) search.findViewById(R.id.editRegNo)).setText(regNo);
        ((EditText) search.findViewById(R.id.editSurname)).setText(surname);
        return search;
    }

    /** The search sent; its results once they are in. */
    private static SearchResultActivity results(SearchActivity search) throws Exception {
        // The search button's handler is called directly instead of clicking the button.
        search.onClickSearch(null);
        SearchResultActivity results = next(search);
        // The results screen loads asynchronously; the progress bar going to GONE marks the
        // results as in.
        waitFor(() -> results.findViewById(R.id.search_progress_bar).getVisibility() == View.GONE);
        return results;
    }

    /** The only result tapped: the card shown. */
    private static DisplayCardMainTabActivity show(SearchResultActivity results) throws Exception {
        ListView list = results.findViewById(R.id.listSearchResults);
        // Exactly one result is required, so the tap below is on the right card.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // storage granted, for the downloads
        shadowOf(results.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The card screen is created after permission is granted, so it can save the files it
        // downloads.
        return next(results);
    }

    /** A CSCS card (the scheme searched when none is chosen). */
    private static DisplayCardMainTabActivity foundCard() throws Exception {
        // The surname is searched in lower case and the card is still found.
        return show(results(form("10012345", "smith")));
    }

    @Test
    public void aSearchThatFindsACardShowsIt() throws Exception {
        SearchActivity form = form("20011111", "Brown");
        // Choosing a scheme starts the scheme list screen, which is then returned to the form.
        form.onClickChooseScheme(null);
        SearchCardSchemeListActivity schemes = next(form);
        ListView list = schemes.findViewById(R.id.search_schemes_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The scheme row is found by its shown name, so the test doesn't depend on the list's
            // order.
            if (text(list, i, R.id.search_list_scheme_name).equals("Thermal Insulation and Asbestos Cards")) {
                list.performItemClick(null, i, i);
            }
        }
        SearchActivity search = next(schemes);
        // Back on the form, the chosen scheme is shown and the registration number typed earlier
        // is kept.
        assertEquals("Thermal Insulation and Asbestos Cards", ((TextView) search.findViewById(R.id.txtSchemeName)).getText().toString());
        assertEquals("20011111", ((EditText) search.findViewById(R.id.editRegNo)).getText().toString());

        DisplayCardMainTabActivity card = show(results(search));
        assertEquals("20011111", card.getCurrentCard().cscsNo);
        // The found card's surname comes back upper case though it was searched as Brown.
        assertEquals("BROWN", card.getCurrentCard().surname);
    }

    @Test
    public void noMatchShowsNoResults() throws Exception {
        SearchResultActivity results = results(form("10012345", "Jones"));
        // With no match the no-results text shows and the list is empty.
        assertEquals(View.VISIBLE, results.findViewById(R.id.txtNoSearchResults).getVisibility());
        assertEquals(0, ((ListView) results.findViewById(R.id.listSearchResults)).getAdapter().getCount());
    }

    @Test
    public void anEmptyRegNumberShowsItsErrorMessage() throws Exception {
        SearchActivity search = form("", "Smith");
        search.onClickSearch(null);
        // An empty registration number shows only its own error; the surname error stays
        // invisible.
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtRegNumberErrMsg).getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.txtSurnameErrMsg).getVisibility());
        // No screen is started, so the search isn't sent.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** The card's tab showing this kind of fragment. */
    private static <T extends Fragment> T tab(DisplayCardMainTabActivity card, Class<T> type) throws Exception {
        androidx.viewpager.widget.ViewPager pager = card.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each page is selected and the main looper idled so its fragment is created and gets
            // a view before the fragments are checked.
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : card.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    return type.cast(fragment);
                }
            }
        }
        // Reached only if no page holds a fragment of that type with a view.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    @Test
    public void theCardsCitbSearchListsItsCourses() throws Exception {
        CitbCoursesFragment citb = tab(foundCard(), CitbCoursesFragment.class);
        // Tapping the CITB search starts a lookup; the course list becomes visible once results
        // arrive.
        citb.getView().findViewById(R.id.llCTRSearch).performClick();
        ListView courses = citb.getView().findViewById(R.id.qualslist);
        waitFor(() -> courses.getVisibility() == View.VISIBLE);
        assertEquals(2, courses.getAdapter().getCount());
        // The two courses come back in this order.
        assertEquals("Site Supervisors' Safety Training Scheme", text(courses, 0, R.id.txtCourseTitle));
        assertEquals("Temporary Works Coordinator", text(courses, 1, R.id.txtCourseTitle));
    }

    @Test
    public void theCardsCourseSightOutcomesNewestFirstAndACertificateDownloaded() throws Exception {
        DisplayCardMainTabActivity card = foundCard();
        CourseSightFragment courseSight = tab(card, CourseSightFragment.class);
        ListView outcomes = courseSight.getView().findViewById(R.id.qualslist);
        // Two outcomes, with First Aid above SSSTS under the newest-first order.
        assertEquals(2, outcomes.getAdapter().getCount());
        assertEquals("Emergency First Aid at Work", text(outcomes, 0, R.id.txtCourseTitle));
        assertEquals("SSSTS", text(outcomes, 1, R.id.txtCourseTitle));

        // Tapping the SSSTS outcome opens the certificates dialog that clickFile reads.
        outcomes.getAdapter().getView(1, null, outcomes).performClick();
        clickFile(card, 0);
        assertOpened(card, "sssts.pdf", "% SSSTS certificate SSSTS-2024-0311");
    }

    @Test
    public void anAttachmentOpened() throws Exception {
        DisplayCardMainTabActivity card = foundCard();
        ListView quals = tab(card, CardQualificationsFragment.class).getView().findViewById(R.id.listViewQuals);
        for (int i = 0; i < quals.getAdapter().getCount(); i++) {
            View row = quals.getAdapter().getView(i, null, quals);
            // The qualification row is found by its title, and its attachments container opens the
            // certificates dialog.
            if (((TextView) row.findViewById(R.id.card_qual_list_title)).getText().toString().equals("First Aid at Work")) {
                row.findViewById(R.id.file_attachments_container).performClick();
            }
        }
        // The First Aid certificate is at position 1 in that dialog.
        clickFile(card, 1);
        assertOpened(card, "first-aid-certificate.pdf", "% First Aid at Work certificate");
    }

    /** Taps a file in the certificates dialog. */
    private static void clickFile(DisplayCardMainTabActivity card, int position) {
        // Idling the main looper lets the dialog fragment tagged dialog show before its list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = card.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.lvCertificates);
        files.getAdapter().getView(position, null, files).performClick();
    }

    /** The file saved in the external cache and the viewer started on it. */
    private static void assertOpened(DisplayCardMainTabActivity card, String fileName, String content) throws Exception {
        // The download ends by starting a viewer, so awaitStarted waits for that intent.
        Intent view = awaitStarted(card);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(card.getExternalCacheDir(), fileName);
        // The viewer's URI ends in the file name, and the file with that name in the external
        // cache holds the expected text.
        assertTrue(view.getData().toString().endsWith("/" + fileName));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(content));
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view for the position and reads the text of one of its TextViews.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}

/*
 * Checks the pager screens on their own: TutorialActivity's page counter moving forward and back,
 * surviving recreation, and its skip button, and DashboardMoreInfoActivity's tabs and pager
 * following each other both ways.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialPagesForwardAndBack() {
        TutorialActivity a = Robolectric.setupActivity(TutorialActivity.class);
        TextView count = a.findViewById(ViewIds.tutorial_pager_count);
        // The counter reads "page of 5": two forward clicks from page 1 give "3 of 5", and one
        // back click then gives "2 of 5".
        assertEquals("1 of 5", count.getText().toString());
        a.findViewById(ViewIds.tutorial_go_forward_button).performClick();
        a.findViewById(ViewIds.tutorial_go_forward_button).performClick();
        assertEquals("3 of 5", count.getText().toString());
        a.findViewById(ViewIds.tutorial_go_back_button).performClick();
        assertEquals("2 of 5", count.getText().toString());
    }

    @Test
    public void rotatingKeepsThePageShown() {
        ActivityController<TutorialActivity> c = Robolectric.buildActivity(TutorialActivity.class).setup();
        c.get().findViewById(ViewIds.tutorial_go_forward_button).performClick();
        c.get().findViewById(ViewIds.tutorial_go_forward_button).performClick();
        // recreate rebuilds the activity as a rotation does; the new instance must still show page
        // 3 and step back from there to page 2.
        c.recreate();
        TutorialActivity a = c.get();
        TextView count = a.findViewById(ViewIds.tutorial_pager_count);
        assertEquals("3 of 5", count.getText().toString());
        a.findViewById(ViewIds.tutorial_go_back_button).performClick();
        assertEquals("2 of 5", count.getText().toString());
    }

    @Test
    public void skipClosesTheTutorial() {
        TutorialActivity a = Robolectric.setupActivity(TutorialActivity.class);
        a.findViewById(ViewIds.tutorial_skip_button).performClick();
        // Skip finishes the tutorial straight from its first page.
        assertTrue(a.isFinishing());
    }

    @Test
    public void moreInfoMovesThroughItsPages() {
        DashboardMoreInfoActivity a = Robolectric.setupActivity(DashboardMoreInfoActivity.class);
        ViewPager pager = a.findViewById(ViewIds.dash_more_info_pager);
        TabLayout tabs = a.findViewById(ViewIds.dash_more_info_tab_layout);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        // Selecting tab 2 moves the pager to page 2, and moving the pager to page 1 selects tab 1,
        // so each follows the other.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}

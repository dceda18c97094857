/*
 * Keeps the card display ViewPager in step with the TabLayout: selecting a tab moves the pager to
 * that tab's position and records the tab on the activity. Unselect and reselect do nothing.
 */
package quaveria.reader;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class DisplayCardTabListener implements TabLayout.OnTabSelectedListener {
    final DisplayCardMainTabActivity activity;
    final ViewPager pager;

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    DisplayCardTabListener(DisplayCardMainTabActivity displayCardMainTabActivity, ViewPager viewPager) {
        this.activity = displayCardMainTabActivity;
        this.pager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Assumes tab positions match pager page indices one to one.
        this.pager.setCurrentItem(tab.getPosition());
        DisplayCardMainTabActivity.setSelectedTab(this.activity, tab);
    }
}

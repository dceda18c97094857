package quaveria.reader;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class DisplayCardTabListener implements TabLayout.b_2 {
    final DisplayCardMainTabActivity activity;
    final ViewPager pager;

    @Override
    public void a(TabLayout.e_2 tab) {
    }

    @Override
    public void c(TabLayout.e_2 tab) {
    }

    DisplayCardTabListener(DisplayCardMainTabActivity displayCardMainTabActivity, ViewPager viewPager) {
        this.activity = displayCardMainTabActivity;
        this.pager = viewPager;
    }

    @Override
    public void b(TabLayout.e_2 tab) {
        this.pager.setCurrentItem(tab.e());
        DisplayCardMainTabActivity.setSelectedTab(this.activity, tab);
    }
}

/*
 * The titles array sets the page count. Each page's position both indexes its title and selects
 * the TutorialPageFragment variant.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import quaveria.reader.TutorialPageFragment;

/**
 * The dashboard's three info pages: contactless, manual and QR code (TutorialPageFragment variants 0 to 2).
 */
public class DashboardPagerAdapter extends FragmentPagerAdapter {
	private static final String[] titles = {"Contactless", "Manual", "QR Code"};

	public DashboardPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
		// position yet, so a new one per call is expected.
		return new TutorialPageFragment(position);
	}
}

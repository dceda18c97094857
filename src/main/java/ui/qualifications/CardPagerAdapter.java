/*
 * Supplies titles and fragments for a tabbed pager: the card page always comes first, followed by
 * the optional pages in the order qualifications, CourseSight, CITB, each present only when its
 * flag is set. The constructor fixes the titles, whose count drives getCount, and getItem maps
 * each position to a fragment following the same order.
 */
package ui.qualifications;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import quaveria.reader.CardQualificationsFragment;
import quaveria.reader.CitbCoursesFragment;
import quaveria.reader.CourseSightFragment;
import quaveria.reader.DisplayCardFragment;
import quaveria.reader.R;

public class CardPagerAdapter extends FragmentPagerAdapter {
	private String[] titles;
	private boolean showQualifications, showCitb, showCourseSight;
	
	public CardPagerAdapter(FragmentManager fm, boolean showQualifications, boolean showCitb, boolean showCourseSight, Context context) {
		super(fm);
		
		// One slot for the card page plus one per set flag, so all three flags give 4 and none
		// gives 1.
		this.titles = new String[(showQualifications ? 1 : 0) + 1 + (showCitb ? 1 : 0) + (showCourseSight ? 1 : 0)];
		int titleCount = 0;
		// Index 0 always holds the card title, matching getItem position 0.
		this.titles[0] = context.getResources().getString(R.string.show_card); titleCount++;
		if (showQualifications) {
			this.titles[1] = context.getResources().getString(R.string.show_qualifications); titleCount++;
			// Later titles go to titleCount, so each optional page takes the next free slot in
			// rank order.
			if (showCourseSight) {
				this.titles[titleCount] = context.getResources().getString(R.string.show_coursesight); titleCount++;
				if (showCitb)
					this.titles[titleCount] = context.getResources().getString(R.string.show_citb); titleCount++;
			} else if (showCitb)
				this.titles[titleCount] = context.getResources().getString(R.string.show_citb); titleCount++;
		} else if (showCourseSight){
			this.titles[titleCount] = context.getResources().getString(R.string.show_coursesight); titleCount++;
			if (showCitb)
				this.titles[titleCount] = context.getResources().getString(R.string.show_citb); titleCount++;
		} else if (showCitb)
			this.titles[titleCount] = context.getResources().getString(R.string.show_citb); titleCount++;
		
		this.showQualifications = showQualifications;
		this.showCitb = showCitb;
		this.showCourseSight = showCourseSight;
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
		// A position selects whichever optional page has that rank; with qualifications off and
		// both others on, position 1 is CourseSight and 2 is CITB.
		switch (position) {
			case 0:
				return new DisplayCardFragment();
			case 1:
				if (showQualifications)
					return new CardQualificationsFragment();
				if (showCourseSight)
					return new CourseSightFragment();
				if (showCitb)
					return new CitbCoursesFragment();
				break;
			case 2:
				if (showQualifications) {
					if (showCourseSight)
						return new CourseSightFragment();
					else if (showCitb)
						return new CitbCoursesFragment();
				} else if (showCitb && showCourseSight)
					return new CitbCoursesFragment();
				break;
			// Position 3 exists only when all three flags are set, so checking the CITB flag is
			// enough.
			case 3:
				if (showCitb)
					return new CitbCoursesFragment();
				break;
			default:
				break;
		}
		// Reached only for positions the set flags do not cover, which lie at or past getCount.
		return null;
	}
}

/*
 * Click listener for CardQualificationsFragment. Kind 0 saves the current card through the host
 * activity's IDisplayCard, and any other kind calls onReadAnotherCardClick with the clicked view.
 */
package quaveria.reader;

import android.view.View;

import quaveria.interfaces.IDisplayCard;

public final class FragmentClickListener implements View.OnClickListener {
	public final CardQualificationsFragment target;

	@Override
	public void onClick(View v) {
		switch (kind) {
		case 0:
			((IDisplayCard) target.getActivity()).saveCurrentCard();
			break;

		default:
			CardQualificationsFragment.onReadAnotherCardClick(target, v);
		}
	}

	public FragmentClickListener(CardQualificationsFragment fragment, int kind) {
		this.target = fragment;
		this.kind = kind;
	}

	public final int kind;
}

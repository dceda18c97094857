/*
 * Click listener that routes a tap by kind. Kind 0 saves the current card through the
 * CourseSightFragment's host activity, 1 calls handleReadAnotherCard, and any other value calls
 * InitialiseSDKActivity.onRetryClicked. The activity constructor fixes kind at 2, so target's real
 * type must match kind or the cast throws.
 */
package quaveria.reader;

import android.view.View;

import quaveria.interfaces.IDisplayCard;

public final  class ClickDispatcher implements View.OnClickListener {

	public final int kind;
	
	public void onClick(View v) {
		switch(kind){
		case 0:
			((IDisplayCard)((CourseSightFragment)target).getActivity()).saveCurrentCard();
			break;
		case 1:
			CourseSightFragment.handleReadAnotherCard((CourseSightFragment)target, v);
			break;
		default:
			InitialiseSDKActivity.onRetryClicked((InitialiseSDKActivity)target, v);
			break;
		}
	}

    public ClickDispatcher(InitialiseSDKActivity activity) {
        target = activity;
        kind = 2;
    }


	public final Object target;

    public ClickDispatcher(CourseSightFragment cs, int action){
        target = cs;
        kind = action;
    }
}

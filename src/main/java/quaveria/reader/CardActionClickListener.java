/*
 * Routes a click on a courses fragment view to one of three actions, chosen by an integer fixed at
 * construction, so one listener class can serve several buttons.
 */
package quaveria.reader;

import android.view.View;

import quaveria.interfaces.IDisplayCard;

public final class CardActionClickListener implements View.OnClickListener {
    public final CitbCoursesFragment owner;
    public final int kind;

    /**
     * Kind 0 runs the CTR search, 1 saves the current card through the host activity, and any
     * other value reads another card.
     */
    public CardActionClickListener(CitbCoursesFragment coursesFragment, int i) {
        this.kind = i;
        this.owner = coursesFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.onClickCTRSearch(view);
                return;
            case 1:
                ((IDisplayCard) this.owner.getActivity()).saveCurrentCard();
                return;
            default:
                CitbCoursesFragment.handleReadAnotherCard(this.owner, view);
                return;
        }
    }
}

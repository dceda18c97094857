package quaveria.reader;

import android.view.View;

import quaveria.interfaces.IDisplayCard;

public final class CardActionClickListener implements View.OnClickListener {
    public final CoursesFragment owner;
    public final int kind;

    public CardActionClickListener(CoursesFragment coursesFragment, int i) {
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
                ((IDisplayCard) this.owner.h()).saveCurrentCard();
                return;
            default:
                CoursesFragment.handleReadAnotherCard(this.owner, view);
                return;
        }
    }
}

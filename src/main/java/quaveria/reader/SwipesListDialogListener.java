/*
 * Dialog choice listener for the swipes list. Kind 0 treats the chosen index as a sort option and
 * any other kind treats it as a filter option; the dialog and index go to the matching static
 * handler on the activity.
 */
package quaveria.reader;

import android.content.DialogInterface;

public final class SwipesListDialogListener implements DialogInterface.OnClickListener {
    public final SwipesListActivity activity;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                SwipesListActivity.onSortSelected(this.activity, dialogInterface, i);
                return;
            default:
                SwipesListActivity.onFilterSelected(this.activity, dialogInterface, i);
                return;
        }
    }

    public SwipesListDialogListener(SwipesListActivity swipesListActivity, int i) {
        this.kind = i;
        this.activity = swipesListActivity;
    }
}

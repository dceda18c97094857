/*
 * Item click listener for the swipes list screen. Kind 0 sends clicks to onCachedItemClick and any
 * other kind to onSwipeItemClick, passing the adapter view, row view, position and id through, so
 * one class can back two lists.
 */
package quaveria.reader;

import android.view.View;
import android.widget.AdapterView;

public final class SwipesListItemClickListener implements AdapterView.OnItemClickListener {
    public final SwipesListActivity activity;
    public final int kind;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                SwipesListActivity.onCachedItemClick(this.activity, adapterView, view, i, j);
                return;
            default:
                SwipesListActivity.onSwipeItemClick(this.activity, adapterView, view, i, j);
                return;
        }
    }

    public SwipesListItemClickListener(SwipesListActivity swipesListActivity, int i) {
        this.kind = i;
        this.activity = swipesListActivity;
    }
}

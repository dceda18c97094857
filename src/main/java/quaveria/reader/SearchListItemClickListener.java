/*
 * Item click listener for two search lists. The constructor used sets the kind, 0 for the card
 * scheme list and 1 for search results, and each click goes with its position and id to the
 * matching static handler.
 */
package quaveria.reader;

import android.view.View;
import android.widget.AdapterView;

public final class SearchListItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Stored as Object and cast according to kind in onItemClick, which works because each
     * constructor pairs a kind with its own activity type.
     */
    public final Object activity;
    public final int kind;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                SearchCardSchemeListActivity.handleSchemeClick((SearchCardSchemeListActivity) this.activity, adapterView, view, i, j);
                return;
            default:
                SearchResultActivity.onCardItemClick((SearchResultActivity) this.activity, adapterView, view, i, j);
                return;
        }
    }

    public SearchListItemClickListener(SearchCardSchemeListActivity searchCardSchemeListActivity) {
        this.kind = 0;
        this.activity = searchCardSchemeListActivity;
    }

    public SearchListItemClickListener(SearchResultActivity searchResultActivity) {
        this.kind = 1;
        this.activity = searchResultActivity;
    }
}

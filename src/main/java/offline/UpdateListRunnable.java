package offline;

import quaveria.reader.SwipesListActivity;

/**
 * Posted to the UI thread once the swipe list's data is loaded: updates its empty state.
 */
public class UpdateListRunnable implements Runnable {
    private final SwipesListActivity activity;

    public UpdateListRunnable(SwipesListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SwipesListActivity.refreshEmptyState(activity);
    }
}

package tasks;

import quaveria.reader.DeleteSwipesActivity;

/**
 * Posted to the UI thread once the delete list's swipes are loaded: sets its empty message.
 */
public class UpdateListRunnable implements Runnable {
    private final DeleteSwipesActivity activity;

    public UpdateListRunnable(DeleteSwipesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeleteSwipesActivity.showEmptyList(activity);
    }
}

/*
 * Keeps the tutorial in fullscreen: whenever the system UI visibility changes and the fullscreen
 * bit is clear, it schedules hideSystemUi on the tutorial activity two seconds later.
 */
package quaveria.reader;

import android.os.Handler;
import android.view.View;

final class TutorialVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final TutorialActivity activity;

    @Override
    public final void onSystemUiVisibilityChange(final int i) {
        // Fullscreen flag cleared: hide the system UI again after a delay
        if ((i & 4) == 0) {
            // new Handler() binds to the calling thread's looper, so this relies on visibility
            // callbacks arriving on the UI thread. Each change posts its own delayed call, so
            // several can queue up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    TutorialVisibilityListener.this.activity.hideSystemUi();
                }
            }, 2000);
        }
    }

    TutorialVisibilityListener(TutorialActivity tutorialActivity) {
        this.activity = tutorialActivity;
    }
}

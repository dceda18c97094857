/*
 * Runnable that leaves the splash screen. It opens terms and conditions when the first-time flag
 * in AppSettings is set, and SDK initialisation otherwise, then finishes the splash activity so it
 * is not left on the back stack.
 */
package quaveria.reader;

import android.content.Context;
import android.content.Intent;

public final class SplashNavigator implements Runnable {
    public final SplashActivity activity;
    public final Context context;

    @Override
    public final void run() {
        SplashActivity splashActivity = this.activity;
        Context context = this.context;
        splashActivity.startActivity(new Intent(splashActivity, AppSettings.getFirstTimeInTCs(context) ? TermsAndConditionsActivity.class : InitialiseSDKActivity.class));
        splashActivity.finish();
    }

    public SplashNavigator(SplashActivity splashActivity, Context context2) {
        this.activity = splashActivity;
        this.context = context2;
    }
}

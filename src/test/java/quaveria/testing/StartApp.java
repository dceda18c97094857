/*
 * Runs the app headless until it settles on one screen. start() first gets the class's
 * StandInServer through TestSetup.server and, if asked, applies TestSetup.afterFirstRun. It then
 * resolves the launcher activity and builds it with the private start helper, and keeps advancing
 * the main looper, replacing the current activity with each one it starts. When no new activity
 * arrives, collectText walks the decor view, and a showing dialog's, to build the printed text.
 * The same views are drawn into a bitmap that is written as a PNG before the server is stopped.
 */
package quaveria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import quaveria.standin.server.StandInServer;

/**
 * Starts the app: the server stand-in, then the manifest's launcher activity under Robolectric,
 * following each screen it starts until none follows for 10 seconds. Prints the screen it
 * reaches (activity and visible text) and saves it as start-screen.png in the build dir. With
 * -Dstart.run=later the app starts as after a first run (terms accepted, device named).
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This call sets the system properties that name the server's URLs and keys, so it has to
        // come before any activity reads them.
        StandInServer server = TestSetup.server(getClass());

        Application app = RuntimeEnvironment.getApplication();
        // afterFirstRun writes settings, so it must run before the launcher activity is built for
        // those settings to decide which screen appears.
        if ("later".equals(System.getProperty("start.run"))) {
            TestSetup.afterFirstRun();
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving with the launcher category and the app's own package finds the manifest's
        // launcher entry. Its activityInfo.name then becomes the explicit class, because start()
        // loads the class from the intent's component.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity = start(new Intent(launch).setClassName(app, launcher.activityInfo.name));
        // Follow started screens; the screen is reached when nothing new starts for 10 seconds.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 10000; ) {
            // Each pass advances the looper clock by 100 ms and sleeps 20 ms of real time, so
            // background threads can post their results. Since every pass sleeps, ten quiet
            // seconds take at most about 500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Only the latest activity is asked, and getNextStartedActivity removes the intent it
            // returns, so each started screen is built once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                // Resetting the clock means the 10 seconds count from the last screen change, not
                // from launch.
                quietSince = System.currentTimeMillis();
            }
        }

        View screen = activity.getWindow().getDecorView();
        // Robolectric keeps the last dialog created; isShowing leaves out one that was already
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        if (dialogShown) {
            collectText(dialog.getWindow().getDecorView(), text.append("  [dialog]"));
        }
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Text:" + text);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first keeps transparent parts of the window from becoming transparent
        // pixels in the PNG.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialogShown) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen: a 1080×1920 screen and a 900×600 dialog
            // give an offset of (90, 660).
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // When the build.dir property is unset, the file goes to target.
        File png = new File(System.getProperty("build.dir", "target"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component class; the cast is unchecked, so a class that isn't an
        // Activity fails only when it is built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned screen is shown and laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView's page content isn't read; only its URL goes into the text.
            text.append("\n  [page ").append(((WebView) view).getUrl()).append("]");
        }
        // TextView subclasses such as buttons count too, but empty ones add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

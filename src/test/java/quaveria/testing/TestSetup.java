package quaveria.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import offline.OfflineQueue;
import quaveria.global.AppMain;
import quaveria.reader.AppSettings;
import quaveria.standin.server.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

/** The test classes' shared setup: a server stand-in per class, the SDK's init against it, waits. */
public final class TestSetup {

    private static final Map<Class<?>, StandInServer> servers = new HashMap<>();

    private TestSetup() {
    }

    /**
     * The test class's server stand-in, started (again, if a test stopped it), with the quaveria.*
     * properties, where the app finds its servers and keys, pointing at it.
     */
    public static synchronized StandInServer server(Class<?> testClass) {
        StandInServer server = servers.computeIfAbsent(testClass, key -> new StandInServer(0));
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("quaveria.management-service-url", server.getManagementUrl());
        System.setProperty("quaveria.vircarda-service-url", server.getVircardaUrl());
        System.setProperty("quaveria.vircarda-api-key", server.getVircardaApiKey());
        System.setProperty("quaveria.api-key", server.getApiKey());
        System.setProperty("quaveria.app-identifier-name", server.getAppIdentifierName());
        return server;
    }

    /**
     * Initialises the SDK as the app does, against the server the properties name, and gives its
     * result. Forced, it registers the device anew: the SDK's state outlives a test class.
     */
    public static InitTaskResult initSdk(boolean forceReInit) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> options = AppMain.getPlatformHeaders();
        options.put("force-re-init", Boolean.toString(forceReInit));
        SmartcardClientResult<?>[] result = new SmartcardClientResult<?>[1];
        SmartcardClient.init(context, new ISmartcardClientEventHandler<InitTaskResult>() {
            @Override
            public void onProgressUpdate(String message) {
            }

            @Override
            public void onPostExecute(SmartcardClientResult<InitTaskResult> output) {
                result[0] = output;
            }
        }, AppMain.createInitParams(context), options);
        waitFor(() -> result[0] != null);
        assertTrue(result[0].isSuccess() ? "" : result[0].getError().getFullErrorMessage(), result[0].isSuccess());
        return (InitTaskResult) result[0].getResult();
    }

    /** The settings a first run leaves behind: terms accepted, device named, tutorial seen. */
    public static void afterFirstRun() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.setSettingsProfile("GoSmart");
        AppSettings.setFirstTimeInTCs(app, false);
        AppSettings.setDeviceFriendlyName(app, "Gate 1");
        AppSettings.setShowTutorial(app, false);
    }

    /** Runs the main looper, with time passing and pauses for the background work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the activity to start its next screen, and gives that screen's intent. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = awaitStarted(from);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the background work and the offline queue to be idle. */
    public static void awaitQueueIdle() throws InterruptedException {
        waitFor(() -> JobIntentServiceShadow.isIdle() && OfflineQueue.tryLock());
        OfflineQueue.release();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

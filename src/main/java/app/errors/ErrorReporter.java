package app.errors;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import timber.log.Timber;

/**
 * Sends errors the app handles to the crash-reporting service.
 */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        RaygunClient.Send(throwable);
    }

    /**
     * Logs the error, then reports it.
     */
    public static void logException(Throwable throwable) {
        Timber.e(throwable);
        report(throwable);
    }
}

// Stand-in for raygun4android 3's RaygunClient (the crash-reporting service; the library is not
// served): Send writes the error report to the log instead of posting it to the service.
package main.java.com.mindscapehq.android.raygun4android;

import timber.log.Timber;

public class RaygunClient {

    public static void Send(Throwable throwable) {
        Timber.tag("Raygun").e(throwable, "Error report: %s", throwable.getMessage());
    }
}

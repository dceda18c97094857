/*
 * Base activity that sends debug messages to Timber at debug level.
 */
package quaveria.reader;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

class LoggingActivity extends AppCompatActivity {

    protected void logDebug(final String message) {
        Timber.d(message);
    }
}

/*
 * Starts the smartcard SDK before the app goes on to the dashboard and shows the outcome on one
 * screen. onCreate builds the extra values for initialisation, then either asks the user for a
 * device name or starts the init at once. showInitializing shows the wait animation and posts
 * InitRunnable after one second. The runnable calls SmartcardClient.init, passes progress messages
 * to the status text and sends the final result to handleInitResult. Failures are shown with an
 * optional retry button that starts the same path again. Success opens the dashboard, unless an
 * upgrade prompt is shown first.
 */
package quaveria.reader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.errors.ErrorReporter;
import app.card.AppUtils;
import app.card.DialogHelper;

import quaveria.global.AppMain;

import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumVersionStatus;

public class InitialiseSDKActivity extends AppCompatActivity
{
    /**
     * An empty Handler subclass, used only to post and cancel the delayed InitRunnable.
     */
    private static class DelayHandler extends Handler {}

    TextView progressText;
    ImageView offlineImage;
    ImageView errorImage;
    ImageView waitAnimView;
    GifDrawable waitAnimation;
    Button retryButton;

    /**
     * Holds the platform headers plus the "force-re-init" value passed to SmartcardClient.init in
     * InitRunnable.
     */
    HashMap<String, String> initExtras;

    private final DelayHandler delayHandler;
    private InitRunnable initRunnable;

    /**
     * A public request code constant; nothing in this class reads it.
     */
    public static final int initialiseRequestCode = 0;

    /**
     * Handler and runnable are made here, so showInitializing and onDestroy work on the same
     * instances for the whole life of the activity.
     */
    public InitialiseSDKActivity()
    {
        delayHandler = new DelayHandler();
        initRunnable = new InitRunnable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialise_sdk);

        progressText = findViewById(R.id.initProgress);
        offlineImage = findViewById(R.id.initOfflineImg);
        errorImage = findViewById(R.id.initErrorImg);
        retryButton = findViewById(R.id.btnInitRetry);
        retryButton.setOnClickListener(v -> onRetryClicked(InitialiseSDKActivity.this, v));
        waitAnimView = findViewById(R.id.initWaitAnim);
        // The view's drawable is expected to be a GifDrawable; the animation is stopped until
        // showInitializing starts it.
        waitAnimation = (GifDrawable)waitAnimView.getDrawable();
        waitAnimation.stop();

        Intent intent = getIntent();

        initExtras = AppMain.getPlatformHeaders();

        boolean forceReInit = intent.getBooleanExtra("EXTENDED_SDK_RESET", false);
        boolean hardReset = AppSettings.getHardReset(this);

        // While the stored hard-reset flag is false, the next init is always forced and the flag
        // is then set. Later launches force re-init only when the intent's EXTENDED_SDK_RESET
        // extra is true.
        if (!hardReset)
        {
            initExtras.put("force-re-init", "true");
            AppSettings.setHardReset(this, true);
        }
        else
        {
            initExtras.put("force-re-init", forceReInit ? "true" : "false");
        }

        String deviceName = AppSettings.getDeviceFriendlyName(this);

        // With no stored friendly name, init waits until the name dialog is confirmed; the box
        // starts filled with the value from AppUtils.getDeviceName.
        if (deviceName == null)
        {
            View viewInflated = View.inflate(this, R.layout.dialog_edit_box_addon, null);
            final EditText editBox = viewInflated.findViewById(R.id.edit_box_addon);
            editBox.setText(AppUtils.getDeviceName());

            // The number 30 is formatted into the prompt text; the OK handler stores the name and
            // starts init.
            DialogHelper.showCustomDialog(
                    this,
                    getResources().getString(R.string.set_device_name),
                    getResources().getString(R.string.please_set_device_name, String.valueOf(30)),
                    "",
                    null,
                    getResources().getString(R.string.ok),
                    (d, i) -> onDeviceNameConfirmed(InitialiseSDKActivity.this, editBox, d, i),
                    viewInflated,
                    true);
        }
        else
        {
            showInitializing();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes a delayed init that has not run yet, so SmartcardClient.init is not started for
        // a destroyed activity.
        delayHandler.removeCallbacks(initRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.init_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.init_menu_about)
        {
            DialogHelper.showAboutDialog(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the text from the edit box as the friendly name without any check, closes the dialog,
     * then starts initialisation.
     */
    public static void onDeviceNameConfirmed(InitialiseSDKActivity initialiseSDKActivity, EditText editBox, DialogInterface dialog, int which)
    {
        AppSettings.setDeviceFriendlyName(initialiseSDKActivity, editBox.getText().toString());

        dialog.cancel();

        initialiseSDKActivity.showInitializing();
    }

    /**
     * Retry runs the same path as the first attempt, including the one-second delay.
     */
    public static void onRetryClicked(InitialiseSDKActivity initialiseSDKActivity, View v)
    {
        initialiseSDKActivity.showInitializing();
    }

    /**
     * Maps an init result to the screen state. A failure with an error type sets the message, the
     * retry flag and the offline image from that type, and most types are also reported. A failure
     * without error details and a success with no result object show a generic message with retry.
     * A usable result updates the time drift flag and then either shows an upgrade prompt or goes
     * to the dashboard.
     */
    static void handleInitResult(InitialiseSDKActivity initialiseSDKActivity, SmartcardClientResult<InitTaskResult> result)
    {
        if (!result.isSuccess())
        {
            String message;
            boolean showRetry;
            boolean showNoConnection;

            SmartcardClientError error = result.getError();
            if (error == null)
            {
                initialiseSDKActivity.showInitStatus(initialiseSDKActivity.getResources().getString(R.string.initialisation_failed_no_info), true, false);
                ErrorReporter.report(new Throwable("SDK initialisation failed with no error details."));
            }
            else
            {
                // Only OFFLINE shows the offline image; every other error type shows the error
                // image instead.
                switch (error.getSmartcardClientErrorType())
                {
                    case OFFLINE:
                        showRetry = true;
                        showNoConnection = true;
                        message = initialiseSDKActivity.getResources().getString(R.string.initialise_device_offline);
                        break;

                    case INTERNAL_ERROR:
                        showRetry = true;
                        showNoConnection = false;
                        message = initialiseSDKActivity.getResources().getString(R.string.initialise_server_error);
                        ErrorReporter.report(new Throwable("SDK initialisation returned INTERNAL_ERROR. Check inner for more info.", error.getSmartcardClientException()));
                        break;

                    case SERVER_ERROR:
                        showRetry = true;
                        showNoConnection = false;
                        message = initialiseSDKActivity.getResources().getString(R.string.initialise_server_error);
                        ErrorReporter.report(new Throwable("SDK initialisation returned SERVER_ERROR. Check inner for more info.", error.getSmartcardClientException()));
                        break;

                    case SERVER_TIMEOUT:
                        showRetry = true;
                        showNoConnection = false;
                        message = initialiseSDKActivity.getResources().getString(R.string.initialise_server_error);
                        ErrorReporter.report(new Throwable("SDK initialisation returned SERVER_TIMEOUT. Check inner for more info.", error.getSmartcardClientException()));
                        break;

                    // The one failure without retry: showInitStatus still shows the button but
                    // leaves it disabled. The required version is added to the message only when
                    // the result supplies one, and an empty string is used otherwise.
                    case INIT_APP_VERSION_IS_OUT_OF_DATE:
                        showRetry = false;
                        showNoConnection = false;

                        InitTaskResult initResult = result.getResult();

                        String requiredAppVersion = "";
                        if (initResult != null && initResult.requiredAppVersion != null)
                            requiredAppVersion = initialiseSDKActivity.getResources().getString(R.string.to_version_or_higher, initResult.requiredAppVersion);

                        message = initialiseSDKActivity.getResources().getString(R.string.version_needs_upgrade, requiredAppVersion);

                        break;

                    case UNAUTHORISED:
                        showRetry = true;
                        showNoConnection = false;
                        message = initialiseSDKActivity.getResources().getString(R.string.failed_to_authenticate);
                        ErrorReporter.report(new Throwable("SDK initialisation returned UNAUTHORISED. App most likely failed the TOTP challenge with the MS server. See inner for more info.", error.getSmartcardClientException()));
                        break;

                    case MISSING_OR_BAD_PARAMETERS:
                        showRetry = true;
                        showNoConnection = false;
                        message = initialiseSDKActivity.getResources().getString(R.string.initialise_bad_parameter);
                        ErrorReporter.report(new Throwable("SDK initialisation returned MISSING_OR_BAD_PARAMETERS. Check inner for more info.", error.getSmartcardClientException()));
                        break;

                    default:
                        showRetry = true;
                        showNoConnection = false;
                        // The SDK's own text is shown as is; concatenating with "" turns a null
                        // message into the text "null".
                        message = "" + error.getFullErrorMessage();
                        break;
                }

                initialiseSDKActivity.showInitStatus(message, showRetry, showNoConnection);
            }
        }
        else // SDK initialized ok
        {
            InitTaskResult result1 = result.getResult();

            if (result1 == null) // The result had no error but did not contain a valid object.
            {
                initialiseSDKActivity.showInitStatus(initialiseSDKActivity.getResources().getString(R.string.initialisation_failed), true, false);
                ErrorReporter.report(new Throwable("SDK initialisation failed with an empty result (no error)."));
            }
            else
            {
                Exception initException = result1.initException;
                if (initException != null)
                {
                    // An init exception does not stop startup; it is reported only when its
                    // message contains "connect to server", and others are ignored.
                    if (initException.getMessage() != null && initException.getMessage().contains("connect to server"))
                        ErrorReporter.report(new Throwable("An exception was raised during SDK heartbeat initialisation. See inner for details. Note that the app was able to proceed despite this error. Frequent occurrences will require investigation.", result1.initException));
                }

                // Check whether the reported time drift exceeds the allowed threshold in either direction.
                Long timeDriftMS = result1.timeDriftMS;
                Long timeDriftThresholdSeconds = result1.timeDriftThresholdSeconds;
                boolean timeDriftThresholdExceeded = false;

                // Drift is in milliseconds and the threshold in seconds, so the threshold is
                // scaled by 1000; for a 30 s threshold, +45000 ms is over 30000 and counts, while
                // -20000 ms is not below -30000 and does not. If either value is null, the flag
                // stays false.
                if (timeDriftMS != null && timeDriftThresholdSeconds != null)
                {
                    if (timeDriftMS >= 0)
                        timeDriftThresholdExceeded = timeDriftMS > (timeDriftThresholdSeconds * 1000);
                    else
                        timeDriftThresholdExceeded = timeDriftMS < (timeDriftThresholdSeconds * -1000);
                }

                // Written on every successful init, so a later run within the limit clears a flag
                // set earlier.
                AppSettings.timeDriftDetected = timeDriftThresholdExceeded;

                enumVersionStatus versionStatus = result1.versionStatus;

                // The prompt appears only for SHOULD_UPGRADE while the user setting allows it;
                // moving on from the dialog is left to DialogClickListener.
                if (versionStatus != null && versionStatus == enumVersionStatus.SHOULD_UPGRADE && AppSettings.getPromptNewerAppVersion(initialiseSDKActivity))
                {
                    View viewInflated = View.inflate(initialiseSDKActivity, R.layout.dialog_check_box_addon, null);
                    final CheckBox checkBox = viewInflated.findViewById(R.id.do_not_ask_again_checkbox);
                    DialogHelper.showCustomDialog(
                            initialiseSDKActivity,
                            initialiseSDKActivity.getResources().getString(R.string.new_version_available),
                            initialiseSDKActivity.getResources().getString(R.string.new_version_available_info),
                            "",
                            null,
                            initialiseSDKActivity.getResources().getString(R.string.ok),
                            new DialogClickListener(initialiseSDKActivity, checkBox),
                            viewInflated,
                            true);
                }
                else
                {
                    initialiseSDKActivity.startActivity(new Intent(initialiseSDKActivity, DashboardActivity.class));
                    initialiseSDKActivity.finish();
                }
            }
        }
    }

    /**
     * Inner class so the callbacks can reach progressText and this activity; it is posted from
     * showInitializing.
     */
    private class InitRunnable implements Runnable
    {
        @Override
        public void run()
        {
            SmartcardClient.init(
                    getApplicationContext(),
                    new ISmartcardClientEventHandler<InitTaskResult>()
            {
                @Override
                public void onProgressUpdate(String message)
                {
                    // Null progress messages are skipped, so the last text stays on screen.
                    if (message != null)
                        progressText.setText(message);
                }

                @Override
                public void onPostExecute(SmartcardClientResult<InitTaskResult> result)
                {
                    handleInitResult(InitialiseSDKActivity.this, result);
                }
            },
            AppMain.createInitParams(getApplicationContext()),
            initExtras);
        }
    }

    /**
     * Shows an outcome: stops the animation, rewinds it to the first frame and hides it, then
     * shows exactly one of the offline and error images. The retry button is always made visible,
     * and showRetry only decides whether it is enabled.
     */
    private void showInitStatus(String statusMessage, boolean showRetry, boolean offline)
    {
        progressText.setText(statusMessage);

        waitAnimation.stop();
        waitAnimation.seekTo(0);
        waitAnimView.setVisibility(View.GONE);

        offlineImage.setVisibility(offline ? View.VISIBLE : View.GONE);
        errorImage.setVisibility(offline ? View.GONE : View.VISIBLE);

        retryButton.setEnabled(showRetry);
        retryButton.setVisibility(View.VISIBLE);
    }

    @SuppressLint("DefaultLocale")
    private void showInitializing()
    {
        waitAnimView.setVisibility(View.VISIBLE);
        offlineImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        waitAnimation.start();

        progressText.setText(getResources().getString(R.string.initialising));
        // Disabling retry while an attempt is pending keeps retry clicks from posting a second
        // init.
        retryButton.setEnabled(false);

        // Posting waits one second before init runs; onDestroy removes this post if it has not run
        // yet.
        delayHandler.postDelayed(initRunnable, 1000);
    }
}

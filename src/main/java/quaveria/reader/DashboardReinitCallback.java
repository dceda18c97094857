/*
 * Handles the end of an SDK re-initialisation for the dashboard. A null or failed result is
 * reported to ErrorReporter and answered with a restart dialog. A success clears the progress
 * display and shows a confirmation message. Progress messages are ignored.
 */
package quaveria.reader;

import android.app.Activity;

import app.card.AppUtils;
import app.card.DialogHelper;
import app.errors.ErrorReporter;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;

class DashboardReinitCallback implements ISmartcardClientEventHandler<InitTaskResult> {
    final DashboardActivity activity;

    @Override
    public void onProgressUpdate(String str) {
    }

    DashboardReinitCallback(DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<InitTaskResult> smartcardClientResult) {
        // A null result counts as a failure, so error below can be null, and then the message
        // without an error type is used.
        if (smartcardClientResult == null || !smartcardClientResult.isSuccess()) {
            DashboardActivity dashboardActivity = this.activity;
            SmartcardClientError error = smartcardClientResult != null ? smartcardClientResult.getError() : null;
            String string;
            SmartcardClientException smartcardClientException;
            if (error != null) {
                // The error type is formatted into the message, and the SDK exception, if any,
                // becomes the cause of the reported Throwable so its stack trace goes with the
                // report.
                string = String.format(dashboardActivity.getString(R.string.sdk_re_init_failed_qr_code_with_err), new Object[]{error.getSmartcardClientErrorType()});
                smartcardClientException = error.getSmartcardClientException();
            } else {
                string = dashboardActivity.getString(R.string.sdk_re_init_failed_qr_code_no_err);
                smartcardClientException = null;
            }
            ErrorReporter.report(new Throwable(string, smartcardClientException));
            // The return after the restart dialog means a failed re-init never reaches the success
            // message.
            AppUtils.showRestartDialog(dashboardActivity.getBaseContext(), (Activity) dashboardActivity, dashboardActivity.getString(R.string.app_restart_message), false);
            return;
        }
        // Progress is switched off at 100 with an empty message before the confirmation dialog
        // opens.
        this.activity.updateProgress(false, "", 100);
        DashboardActivity dashboardActivity2 = this.activity;
        DialogHelper.showMessage(dashboardActivity2, dashboardActivity2.getString(R.string.qrcode_sdk_reinit_title), this.activity.getString(R.string.qrcode_sdk_reinit_ui_body));
    }
}

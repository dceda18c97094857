/*
 * Handles the result of the smartcard SDK's init task for TapNGoActivity. A successful result
 * shows a message through showError. A failed result is sent to ErrorReporter, and then a restart
 * dialog is shown.
 */
package quaveria.reader

import app.errors.ErrorReporter
import app.card.AppUtils
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult

class InitResultHandler(private val activity: TapNGoActivity) : ISmartcardClientEventHandler<InitTaskResult> {

	override fun onPostExecute(result: SmartcardClientResult<InitTaskResult>?) {
		// A null result reaches the last branch and throws NullPointerException.
		if (result != null && result.isSuccess) {
			TapNGoActivity.showError(
				activity,
				activity.resources.getString(R.string.unsuccessful_read),
				activity.resources.getString(R.string.unsuccessful_ready_info)
			)
		} else if (result != null) {
			val err = result.error

			// The format string depends on whether an error object is present, and only the
			// with-error format is filled in with the error type.
			val errMsgFormat = if (err != null) {
				activity.getString(R.string.sdk_re_init_failed_nfc_with_err)
			} else {
				activity.getString(R.string.sdk_re_init_failed_nfc_no_err)
			}

			val errMsg = if (err != null) String.format(errMsgFormat, err.smartcardClientErrorType) else errMsgFormat
			val errEx = err?.smartcardClientException
			val throwable = Throwable(errMsg, errEx)
			ErrorReporter.report(throwable)
			AppUtils.showRestartDialog(activity.baseContext, activity, activity.getString(R.string.app_restart_message), false)
		} else throw NullPointerException()
	}

	override fun onProgressUpdate(s: String) {

	}
}

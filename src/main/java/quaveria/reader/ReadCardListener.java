/*
 * Passes an offline card read's task events to the NFC screen. Progress updates go to its progress
 * display, and a finished result goes to NFCReadCardActivity.onCardRead unless the task reported
 * an error.
 */
package quaveria.reader;

import rpl.android.smartcard.api.async.ReadCardTask;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Shows the progress of an offline card read and hands the card read to the NFC screen.
 */
final class ReadCardListener implements ReadCardTask.IReadCardTaskEvents {
	private final NFCReadCardActivity activity;

	ReadCardListener(NFCReadCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressUpdate(ITaskProgress... values) {
		// Only the status of the first progress value is shown.
		activity.showProgress(values[0].GetStatus());
	}

	@Override
	public void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result) {
		if (result.getError() != null) {
			// On an error, the progress is hidden before the error message appears.
			activity.hideProgress();
			activity.showMessage("Card Read Error", result.getError().getMessage());
		} else {
			NFCReadCardActivity.onCardRead(activity, result.getResult());
		}
	}
}

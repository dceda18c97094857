package quaveria.reader;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Shows the progress of a card sync and hands the card read to the NFC screen. When the sync
 * failed but the card was still read, the read counts as offline and the error is kept for the
 * card display.
 */
final class SyncCardListener implements SmartCardAPI.ISyncCardEvents {
	private final NFCReadCardActivity activity;

	SyncCardListener(NFCReadCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressUpdate(ITaskProgress... values) {
		activity.showProgress(values[0].GetStatus());
	}

	@Override
	public void onPostExecute(AsyncTaskResult<SyncCardResult> result) {
		if (result.getError() != null) {
			activity.hideProgress();
			activity.showMessage("Card Sync Error", result.getError().getMessage());
			return;
		}
		SyncCardResult syncResult = result.getResult();
		if (syncResult.SyncException != null) {
			activity.syncError = syncResult.SyncException.getMessage();
			activity.offlineRead = true;
		}
		if (syncResult.CardData == null) {
			activity.hideProgress();
			activity.showMessage("Card Sync Error", activity.syncError);
		} else {
			NFCReadCardActivity.onCardRead(activity, syncResult);
		}
	}
}

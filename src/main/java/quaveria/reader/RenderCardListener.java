/*
 * Receives the result of a card render task and passes it to the NFC read screen, together with
 * the card data and read method captured when this listener was built. On a render error it hides
 * the progress and shows a message instead.
 */
package quaveria.reader;

import quaveria.enums.enumCardReadMethod;

import rpl.android.smartcard.api.async.RenderCardTask;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Hands the rendered images of an NFC read back to the NFC screen, which saves and shows it.
 */
final class RenderCardListener implements RenderCardTask.IRenderCardTaskEvents {
	private final NFCReadCardActivity activity;
	private final QuaveRiaData data;
	private final enumCardReadMethod method;

	RenderCardListener(NFCReadCardActivity activity, QuaveRiaData data, enumCardReadMethod method) {
		this.activity = activity;
		this.data = data;
		this.method = method;
	}

	@Override
	public void onProgressUpdate(ITaskProgress... progress) {
	}

	@Override
	public void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result) {
		// An error from the render task ends the flow here, so onCardRendered is reached only when
		// the render produced no error.
		if (result.getError() != null) {
			activity.hideProgress();
			activity.showMessage("Error", "Unable to build the card image.");
		} else {
			NFCReadCardActivity.onCardRendered(activity, result, data, method);
		}
	}
}

/*
 * Receives the result of the asynchronous render task. Without an error, it passes the images,
 * along with the card data, read method and QR string captured at construction, to
 * QuaveRiaReaderActivity.onCardRendered; a render error is reported instead.
 */
package quaveria.reader;

import quaveria.enums.enumCardReadMethod;

import rpl.android.smartcard.api.async.RenderCardTask;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Hands the rendered images of a QR code read back to the dashboard, which saves and shows it.
 */
final class RenderCardCallback implements RenderCardTask.IRenderCardTaskEvents {
	private final QuaveRiaReaderActivity activity;
	/**
	 * The card data, read method and QR string are held only so they can be handed on with the
	 * images.
	 */
	private final QuaveRiaData data;
	private final enumCardReadMethod readMethod;
	private final String qrCodeString;

	RenderCardCallback(QuaveRiaReaderActivity activity, QuaveRiaData data, enumCardReadMethod readMethod, String qrCodeString) {
		this.activity = activity;
		this.data = data;
		this.readMethod = readMethod;
		this.qrCodeString = qrCodeString;
	}

	@Override
	public void onProgressUpdate(ITaskProgress... progress) {
	}

	@Override
	public void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result) {
		// An error ends the read here; the images are used only when there is no error.
		if (result.getError() != null) {
			QuaveRiaReaderActivity.reportError(activity, "Unable to render the card images.", result.getError());
		} else {
			QuaveRiaReaderActivity.onCardRendered(activity, result, data, readMethod, qrCodeString);
		}
	}
}

/*
 * Receives the result of an asynchronous QR code read and sends each outcome to a matching static
 * handler on QuaveRiaReaderActivity. It keeps the scanned string and the request params for the
 * handlers that need them.
 */
package quaveria.reader;

import quaveria.exceptions.CardReadException;

import rpl.android.smartcard.api.async.ReadCardByQRCodeTask;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Hands the outcome of a QR code read to the dashboard: accepted, rejected, unknown or expired
 * codes, and codes the server could not check, which are cached.
 */
final class QrReadCallback implements ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents {
	private final QuaveRiaReaderActivity activity;
	private final String qrCodeString;
	/**
	 * The params of the original request, reused when the read is cached.
	 */
	private final ReadCardByQRCodeTaskParams params;

	QrReadCallback(QuaveRiaReaderActivity activity, String qrCodeString, ReadCardByQRCodeTaskParams params) {
		this.activity = activity;
		this.qrCodeString = qrCodeString;
		this.params = params;
	}

	@Override
	public void onProgressUpdate(ITaskProgress... values) {
	}

	@Override
	public void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> result) {
		// A task error is reported and ends handling here, so the result is read only when there
		// is no error.
		if (result.getError() != null) {
			QuaveRiaReaderActivity.reportError(activity, "Error reading the QR code.", result.getError());
			return;
		}
		ReadCardByQRCodeTaskResult readResult = result.getResult();
		switch (readResult.qrCodeReadResult) {
			case SUCCESS:
				// The original string is passed along so that the accepted read can be stored with
				// it.
				QuaveRiaReaderActivity.onQrCodeAccepted(activity, readResult, qrCodeString);
				break;
			case SERVER_REJECTED:
				QuaveRiaReaderActivity.onQrCodeRejected(activity, readResult);
				break;
			case QRCODE_UNKNOWN:
				QuaveRiaReaderActivity.onQrCodeUnknown(activity);
				break;
			case QRCODE_EXPIRED:
				QuaveRiaReaderActivity.onQrCodeExpired(activity);
				break;
			default:
				// OFFLINE, TIMEOUT, SERVICE_ERROR, RETRY_LATER: checked later
				try {
					// Caching reuses the original params; a CardReadException thrown while caching
					// is reported with its own message.
					QuaveRiaReaderActivity.onQrCodeCachedOffline(activity, readResult, params);
				} catch (CardReadException e) {
					QuaveRiaReaderActivity.reportError(activity, e.getMessage(), e);
				}
				break;
		}
	}
}

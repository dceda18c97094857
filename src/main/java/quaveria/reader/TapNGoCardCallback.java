/*
 * SDK event handler for a card validation task. The finished result goes to
 * TapNGoActivity.onValidateResult together with the activity, and each progress message is passed
 * to the activity's logMessage. It holds no state beyond the activity given to its constructor.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

/**
 * Handles callback from validating card 
 */
public final class TapNGoCardCallback implements ISmartcardClientEventHandler<GetValidatedCardDataTaskResult> {
	final TapNGoActivity activity;
	@Override
	public void onPostExecute(SmartcardClientResult<GetValidatedCardDataTaskResult> result) {
		TapNGoActivity.onValidateResult(this.activity, result);
	}

	@Override
	public void onProgressUpdate(String progressMessage) {
		this.activity.logMessage(progressMessage);
	}

	TapNGoCardCallback(TapNGoActivity activity) {
		this.activity = activity;
	}
}

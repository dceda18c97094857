/*
 * Connects smartcard validation callbacks to a TapNGoActivity. Each progress string is written to
 * the activity's log, and the final result goes to the static TapNGoActivity.handleReadComplete.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;

public final class ValidateCardEventHandler implements ISmartcardClientEventHandler<ValidateCardTaskResult> {

    final TapNGoActivity activity;

    ValidateCardEventHandler(TapNGoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressUpdate(String status) {
        // log the current status of the reader task
        activity.logMessage(status);
    }

    @Override
    public void onPostExecute(SmartcardClientResult<ValidateCardTaskResult> result) {
        TapNGoActivity.handleReadComplete(activity, result);
    }
}

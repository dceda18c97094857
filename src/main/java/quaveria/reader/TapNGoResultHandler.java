/*
 * Receives callbacks from a smartcard read task for one TapNGoActivity. Progress strings go to the
 * activity's log. On completion it updates the on-screen status and passes the result on with
 * NO_SYNC.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;

public final class TapNGoResultHandler implements ISmartcardClientEventHandler<ReadCardTaskResult> {

    final TapNGoActivity activity;

    TapNGoResultHandler(TapNGoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<ReadCardTaskResult> taskResult) {
        // The display updates come first, then onReadCardResult receives the result with syncing
        // turned off.
        TapNGoActivity.showCardDetected(this.activity, "Read Complete");
        TapNGoActivity.updateSubText(this.activity, this.activity.getResources().getString(R.string.tap_sub_text_remove_your_card_offline));
        TapNGoActivity.onReadCardResult(this.activity, taskResult, enumSyncOption.NO_SYNC);
    }

    @Override
    public void onProgressUpdate(String status) {
        this.activity.logMessage(status);
    }
}

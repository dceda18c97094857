/*
 * Receives a smart-card read task's events and relays them to one TapNGoActivity. The final result
 * goes to the activity's static onReadCardResult, along with the sync option fixed at
 * construction. Each progress message goes to the activity's logMessage as it arrives.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;

public final class ReadCardCallback
implements ISmartcardClientEventHandler<ReadCardTaskResult> {

    final TapNGoActivity activity;
    final enumSyncOption syncOption;

    ReadCardCallback(
            final TapNGoActivity activity,
            final enumSyncOption syncOption) {
        this.activity = activity;
        this.syncOption = syncOption;
    }

    @Override
    public void onPostExecute(
            final SmartcardClientResult<ReadCardTaskResult> result) {
        TapNGoActivity.onReadCardResult(this.activity, result, this.syncOption);
    }

    @Override
    public void onProgressUpdate(final String message) {
        this.activity.logMessage(message);
    }
}

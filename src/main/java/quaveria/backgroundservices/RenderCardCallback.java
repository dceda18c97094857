/*
 * Receives the outcome of the card-render step for one swipe. It carries the task and the card
 * data from the QR read, so that when rendering finishes the task can save and record the card.
 * Either way it answers the scheduler through the task's broadcast, which lets the queue move on.
 */
package quaveria.backgroundservices;

import quaveria.enums.enumCardReadMethod;
import quaveria.enums.enumOfflineProcessingResult;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

class RenderCardCallback implements ISmartcardClientEventHandler<RenderCardTaskResult> {

    final CSCSCardInfo cardInfo;
    final enumCardReadMethod readMethod;
    final SubmitOfflineQRCodeReadTask task;
    final ReadCardByQRCodeTaskResult queryResult;

    RenderCardCallback(final SubmitOfflineQRCodeReadTask task, final CSCSCardInfo cardInfo, final enumCardReadMethod readMethod, final ReadCardByQRCodeTaskResult queryResult) {
        this.task = task;
        this.cardInfo = cardInfo;
        this.readMethod = readMethod;
        this.queryResult = queryResult;
    }

    @Override
    public void onProgressUpdate(final String progressMessage) {
    }

    @Override
    public void onPostExecute(SmartcardClientResult<RenderCardTaskResult> output) {
        if (output.getError() == null) {
            // The save comes first, so the caller hears SUCCESS only after the card is recorded
            // and the cached swipe has been deleted.
            SubmitOfflineQRCodeReadTask.saveAndRecordCard(task, output, cardInfo, readMethod);

            // Passes on the original QR verdict (SUCCESS), which the scheduler counts as verified.
            task.broadcastResult(enumOfflineProcessingResult.SUCCESS, queryResult.qrCodeReadResult);
        }
        else task.broadcastResult(enumOfflineProcessingResult.ERROR, queryResult.qrCodeReadResult);
    }
}

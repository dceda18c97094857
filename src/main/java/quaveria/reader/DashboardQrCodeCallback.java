/*
 * Links the SDK QR-code card read task back to the dashboard. Progress messages are shown at a
 * fixed 40, and the finished result goes to DashboardActivity.onQrCodeRead with the card
 * identifier and task parameters captured at construction.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

class DashboardQrCodeCallback implements ISmartcardClientEventHandler<ReadCardByQRCodeTaskResult> {
    final DashboardActivity activity;
    final String cardIdentifier;
    final ReadCardByQRCodeTaskParams taskParams;

    DashboardQrCodeCallback(DashboardActivity dashboardActivity, String str, ReadCardByQRCodeTaskParams readCardByQRCodeTaskParams) {
        this.activity = dashboardActivity;
        this.cardIdentifier = str;
        this.taskParams = readCardByQRCodeTaskParams;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<ReadCardByQRCodeTaskResult> smartcardClientResult) {
        // The result is passed on as it is, failures included, with no check made here.
        DashboardActivity.onQrCodeRead(this.activity, smartcardClientResult, this.cardIdentifier, this.taskParams);
    }

    @Override
    public void onProgressUpdate(String str) {
        this.activity.updateProgress(true, str, 40);
    }
}

/*
 * Forwards the SDK status task result unchanged to SettingsActivity.updateConnectionStatus for the
 * activity given at construction. Progress updates are ignored, so only the final result reaches
 * the settings screen.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

class SettingsStatusCallback implements ISmartcardClientEventHandler<GetStatusTaskResult> {
    final SettingsActivity activity;

    @Override
    public void onProgressUpdate(String str) {
    }

    SettingsStatusCallback(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<GetStatusTaskResult> smartcardClientResult) {
        SettingsActivity.updateConnectionStatus(this.activity, smartcardClientResult);
    }
}

/*
 * Passes the finished scheme config update result, success or failure, to
 * SettingsCardSchemeListActivity.onSyncFinished for the activity given at construction. Progress
 * text is dropped, so no progress reaches the activity through this callback.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.UpdateSchemeConfigTaskResult;

class SettingsCardSchemeUpdateCallback implements ISmartcardClientEventHandler<UpdateSchemeConfigTaskResult> {
    final SettingsCardSchemeListActivity activity;

    @Override
    public void onProgressUpdate(String str) {
    }

    SettingsCardSchemeUpdateCallback(SettingsCardSchemeListActivity settingsCardSchemeListActivity) {
        this.activity = settingsCardSchemeListActivity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<UpdateSchemeConfigTaskResult> smartcardClientResult) {
        SettingsCardSchemeListActivity.onSyncFinished(this.activity, smartcardClientResult);
    }
}

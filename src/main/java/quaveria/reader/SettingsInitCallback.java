/*
 * When an SDK init task ends, starts a fresh SettingsActivity from the current one without looking
 * at the result, so success and failure both lead back to settings. Progress messages are dropped.
 */
package quaveria.reader;

import android.content.Intent;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

class SettingsInitCallback implements ISmartcardClientEventHandler<InitTaskResult> {
    final SettingsActivity activity;

    @Override
    public void onProgressUpdate(String str) {
    }

    SettingsInitCallback(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<InitTaskResult> smartcardClientResult) {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
    }
}

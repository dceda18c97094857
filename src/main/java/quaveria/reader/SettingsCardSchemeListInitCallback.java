/*
 * When an SDK init task ends, starts a new SettingsCardSchemeListActivity from the current one
 * without looking at the result, so success and failure both reopen the list screen. Progress
 * updates are ignored.
 */
package quaveria.reader;

import android.content.Intent;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

class SettingsCardSchemeListInitCallback implements ISmartcardClientEventHandler<InitTaskResult> {
    final SettingsCardSchemeListActivity activity;

    @Override
    public void onProgressUpdate(String str) {
    }

    SettingsCardSchemeListInitCallback(SettingsCardSchemeListActivity settingsCardSchemeListActivity) {
        this.activity = settingsCardSchemeListActivity;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<InitTaskResult> smartcardClientResult) {
        this.activity.startActivity(new Intent(this.activity, SettingsCardSchemeListActivity.class));
    }
}

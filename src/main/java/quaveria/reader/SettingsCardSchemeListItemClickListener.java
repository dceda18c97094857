/*
 * Item click listener for the scheme settings screen. Kind 0 sends the click to
 * onIntegrationItemClick and any other kind to onSchemeItemClick. The adapter view, row view,
 * position and id are passed on unchanged, so one class can serve two lists.
 */
package quaveria.reader;

import android.view.View;
import android.widget.AdapterView;

public final class SettingsCardSchemeListItemClickListener implements AdapterView.OnItemClickListener {
    public final SettingsCardSchemeListActivity activity;
    public final int kind;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                SettingsCardSchemeListActivity.onIntegrationItemClick(this.activity, adapterView, view, i, j);
                return;
            default:
                SettingsCardSchemeListActivity.onSchemeItemClick(this.activity, adapterView, view, i, j);
                return;
        }
    }

    public SettingsCardSchemeListItemClickListener(SettingsCardSchemeListActivity settingsCardSchemeListActivity, int i) {
        this.kind = i;
        this.activity = settingsCardSchemeListActivity;
    }
}

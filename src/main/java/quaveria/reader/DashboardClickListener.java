/*
 * Sends dashboard view clicks to one of three static DashboardActivity handlers, chosen by the
 * integer given at construction: 0 picks the primary handler, 1 the secondary, and every other
 * value the tertiary.
 */
package quaveria.reader;

import android.view.View;

public final class DashboardClickListener implements View.OnClickListener {
    public final DashboardActivity activity;
    public final int kind;

    public DashboardClickListener(DashboardActivity dashboardActivity, int i) {
        this.kind = i;
        this.activity = dashboardActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DashboardActivity.onPrimaryActionClick(this.activity, view);
                return;
            case 1:
                DashboardActivity.onSecondaryActionClick(this.activity, view);
                return;
            default:
                DashboardActivity.onTertiaryActionClick(this.activity, view);
                return;
        }
    }
}

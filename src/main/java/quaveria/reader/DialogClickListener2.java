/*
 * Dialog button handler whose action is fixed by the constructor that built it. A dashboard
 * instance opens the system date settings, a settings instance restarts into SDK initialisation
 * with an extended reset flag, and a card scheme details instance closes that screen. The activity
 * is stored as Object and cast back in onClick, which works because each constructor pairs one
 * kind with its own activity type.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.content.Intent;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final Object activity;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                DashboardActivity dashboardActivity = (DashboardActivity) this.activity;
                dashboardActivity.startActivity(new Intent("android.settings.DATE_SETTINGS"));
                return;
            case 1:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                Intent intent = new Intent(settingsActivity, InitialiseSDKActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing back stack, so
                // InitialiseSDKActivity starts as the only screen, with EXTENDED_SDK_RESET set to
                // true in its intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("EXTENDED_SDK_RESET", true);
                settingsActivity.startActivity(intent);
                // The settings activity is finished, and the dialog dismissed, only after the new
                // task has been started.
                settingsActivity.finish();
                dialogInterface.dismiss();
                return;
            default:
                SettingsCardSchemeDetailsActivity settingsCardSchemeDetailsActivity = (SettingsCardSchemeDetailsActivity) this.activity;
                settingsCardSchemeDetailsActivity.finish();
                return;
        }
    }

    public DialogClickListener2(DashboardActivity dashboardActivity) {
        this.kind = 0;
        this.activity = dashboardActivity;
    }

    public DialogClickListener2(SettingsActivity settingsActivity) {
        this.kind = 1;
        this.activity = settingsActivity;
    }

    public DialogClickListener2(SettingsCardSchemeDetailsActivity settingsCardSchemeDetailsActivity) {
        this.kind = 2;
        this.activity = settingsCardSchemeDetailsActivity;
    }
}

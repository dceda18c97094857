/*
 * Shared dialog button listeners for the dashboard, settings and swipes screens, kept as constants
 * so each screen reuses one instance. Ids 0 to 2 dismiss the dialog, and ids 3 and above cancel
 * it, which also fires any cancel listener set on the dialog.
 */
package quaveria.reader;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public static final DialogButtonListener DASHBOARD_DISMISS = new DialogButtonListener(0);
    public static final DialogButtonListener SETTINGS_DISMISS = new DialogButtonListener(1);
    public static final DialogButtonListener SWIPES_CANCEL = new DialogButtonListener(3);
    public static final DialogButtonListener SWIPES_CANCEL_DEFAULT = new DialogButtonListener(4);
    public static final DialogButtonListener SWIPES_DISMISS = new DialogButtonListener(2);
    /**
     * The id alone picks the action; the which argument of onClick is ignored, so every button
     * sharing an instance behaves the same.
     */
    public final int id;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.id) {
            case 0:
                dialogInterface.dismiss();
                return;
            case 1:
                dialogInterface.dismiss();
                return;
            case 2:
                dialogInterface.dismiss();
                return;
            case 3:
                dialogInterface.cancel();
                return;
            default:
                dialogInterface.cancel();
                return;
        }
    }

    public DialogButtonListener(int i) {
        this.id = i;
    }
}

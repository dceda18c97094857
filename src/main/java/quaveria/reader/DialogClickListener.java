/*
 * One listener class serves six dialogs across three activities. Each constructor overload fixes a
 * type code from 0 to 5 and stores the activity and one extra object. onClick switches on that
 * code and casts target and arg back to the types that overload accepted. Cases 0 and 2 act here:
 * they turn off a prompt setting when the checkbox is ticked. The other cases hand the dialog and
 * button id to a static handler on InitialiseSDKActivity or SwipesListActivity.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import swipe.CachedSwipe;

/**
 * Common dialog click listener class.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    // Convention: target is the parent activity where the method is located,
    //             arg is an optional variable you might need to pass (often the UI control which is not the one
    //             this listener is attached to).
    public final Object target;
    public final Object arg;
    /**
     * Only the constructors set this, and each sets a distinct value. A type code therefore always
     * arrives with target and arg of the exact types its onClick branch casts to.
     */
    public final int type;

    @Override
    public void onClick(DialogInterface dialog, int id) {

        switch (type) {
            case 0: {
                // The version prompt is turned off only when the box is ticked. The dashboard is
                // opened and this activity finished whether or not the box is ticked.
                InitialiseSDKActivity activity = (InitialiseSDKActivity) target;
                CheckBox checkBox = (CheckBox) arg;
                if (checkBox.isChecked()) {
                    AppSettings.setPromptNewerAppVersion(activity, false);
                }
                activity.startActivity(new Intent(activity, DashboardActivity.class));
                activity.finish();
                break;
            }
            case 1:
                InitialiseSDKActivity.onDeviceNameConfirmed((InitialiseSDKActivity) target, (EditText) arg, dialog, id);
                break;
            case 2: {
                // This branch only records the ticked box; it starts no navigation.
                SettingsActivity activity = (SettingsActivity) target;
                CheckBox checkBox = (CheckBox) arg;
                if (checkBox.isChecked()) {
                    AppSettings.setSaveImagesConfirmation(activity, false);
                }
                break;
            }
            case 3:
                SwipesListActivity.onExportConsentConfirmed((SwipesListActivity) target, (CheckBox) arg, dialog, id);
                break;
            case 4:
                SwipesListActivity.deleteRejectedSwipe((SwipesListActivity) target, (CachedSwipe) arg, dialog, id);
                break;
            // Type 5 (the export format array) is handled here, as is any code not matched above.
            // A new type therefore needs its own case placed before this default.
            default:
                SwipesListActivity.onExportFormatSelected((SwipesListActivity) target, (CharSequence[]) arg, dialog, id);
        }
    }

    /**
     * Java picks the overload from the argument's static type. For example, (SettingsActivity,
     * CheckBox) gives type 2, while (SwipesListActivity, CheckBox) gives type 3.
     */
    public DialogClickListener(InitialiseSDKActivity target, CheckBox callback) {
        this.type = 0;
        this.target = target;
        this.arg = callback;
    }

    public DialogClickListener(InitialiseSDKActivity target, EditText callback) {
        this.type = 1;
        this.target = target;
        this.arg = callback;
    }

    public DialogClickListener(SettingsActivity target, CheckBox callback) {
        this.type = 2;
        this.target = target;
        this.arg = callback;
    }

    public DialogClickListener(SwipesListActivity target, CheckBox callback) {
        this.type = 3;
        this.target = target;
        this.arg = callback;
    }

    public DialogClickListener(SwipesListActivity target, CachedSwipe swipeToDelete) {
        this.type = 4;
        this.target = target;
        this.arg = swipeToDelete;
    }

    public DialogClickListener(SwipesListActivity target, CharSequence[] formats) {
        this.type = 5;
        this.target = target;
        this.arg = formats;
    }

}

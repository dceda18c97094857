/*
 * Dialog button listener that cancels its own dialog when clicked; CourseSightFragment uses it for
 * the OK button of its file-problem alert.
 */
package quaveria.reader;

import android.content.DialogInterface;

class CancelDialogClickListener
    implements DialogInterface.OnClickListener
{

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    CancelDialogClickListener(CourseSightFragment fragment){

    }
}

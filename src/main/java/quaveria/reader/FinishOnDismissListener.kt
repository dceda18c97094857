/*
 * Dialog click handler that dismisses the dialog and then finishes the activity, whichever button
 * was pressed.
 */
package quaveria.reader

import android.content.DialogInterface

internal class FinishOnDismissListener(private val activity: TapNGoActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
    }
}

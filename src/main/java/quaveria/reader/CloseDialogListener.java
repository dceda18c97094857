/*
 * Dismisses the dialog whose button was pressed; the activity given to the constructor is not
 * kept.
 */
package quaveria.reader;

import android.content.DialogInterface;

/**
 * Closes the dialog.
 */
final class CloseDialogListener implements DialogInterface.OnClickListener {
	CloseDialogListener(QuaveRiaReaderActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

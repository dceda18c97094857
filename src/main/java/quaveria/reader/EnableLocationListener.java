/*
 * Handles the yes button of the location prompt by passing the dialog and its checkbox to
 * QuaveRiaReaderActivity.onLocationPromptAnswered.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * The location prompt's "Yes" button.
 */
final class EnableLocationListener implements DialogInterface.OnClickListener {
	private final QuaveRiaReaderActivity activity;
	private final CheckBox checkBox;

	EnableLocationListener(QuaveRiaReaderActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The final true marks this call as the yes answer.
		QuaveRiaReaderActivity.onLocationPromptAnswered(activity, dialog, checkBox, true);
	}
}

/*
 * On a click of the location prompt's "No Thanks" button, passes a negative answer and the
 * prompt's checkbox to QuaveRiaReaderActivity.onLocationPromptAnswered; the clicked button index
 * is not checked.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * The location prompt's "No Thanks" button.
 */
final class SkipLocationListener implements DialogInterface.OnClickListener {
	private final QuaveRiaReaderActivity activity;
	private final CheckBox checkBox;

	SkipLocationListener(QuaveRiaReaderActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		QuaveRiaReaderActivity.onLocationPromptAnswered(activity, dialog, checkBox, false);
	}
}

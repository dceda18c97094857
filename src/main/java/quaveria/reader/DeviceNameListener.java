/*
 * Saves the text typed into the device name prompt when its OK button is pressed, through
 * QuaveRiaReaderActivity.saveDeviceName.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The device name prompt's OK button: saves the name typed.
 */
final class DeviceNameListener implements DialogInterface.OnClickListener {
	private final QuaveRiaReaderActivity activity;
	private final EditText editText;

	DeviceNameListener(QuaveRiaReaderActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The field is read when the button is clicked, so the saved name is whatever was typed
		// last.
		QuaveRiaReaderActivity.saveDeviceName(activity, editText.getText().toString());
	}
}

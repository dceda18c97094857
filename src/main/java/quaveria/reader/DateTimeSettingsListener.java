/*
 * Dialog button listener that opens the system date and time settings from the activity passed in;
 * the dialog and the pressed button are not used.
 */
package quaveria.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the device's date and time settings.
 */
final class DateTimeSettingsListener implements DialogInterface.OnClickListener {
	private final QuaveRiaReaderActivity activity;

	DateTimeSettingsListener(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
	}
}

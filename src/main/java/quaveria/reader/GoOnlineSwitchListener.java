package quaveria.reader;

import android.widget.CompoundButton;

/**
 * The NFC screen's "Go online" switch: keeps its setting for later reads.
 */
final class GoOnlineSwitchListener implements CompoundButton.OnCheckedChangeListener {
	private final NFCReadCardActivity activity;

	GoOnlineSwitchListener(NFCReadCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Preferences.setOnline(activity, isChecked);
	}
}

package quaveria.reader;

import android.content.DialogInterface;

/**
 * Leaves the NFC screen on a device without NFC.
 */
final class NfcUnavailableListener implements DialogInterface.OnClickListener {
	private final NFCReadCardActivity activity;

	NfcUnavailableListener(NFCReadCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

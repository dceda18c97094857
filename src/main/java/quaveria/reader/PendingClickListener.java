package quaveria.reader;

import android.view.View;

/**
 * The dashboard's pending reads row: opens the card reads list.
 */
final class PendingClickListener implements View.OnClickListener {
	private final QuaveRiaReaderActivity activity;

	PendingClickListener(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.openSwipesList();
	}
}

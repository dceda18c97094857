package quaveria.reader;

import android.view.View;

/**
 * The dashboard's rejected reads row: opens the card reads list.
 */
final class RejectedClickListener implements View.OnClickListener {
	private final QuaveRiaReaderActivity activity;

	RejectedClickListener(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.openSwipesList();
	}
}

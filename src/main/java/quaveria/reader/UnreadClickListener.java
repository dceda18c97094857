package quaveria.reader;

import android.view.View;

/**
 * The dashboard's unread reads row: opens the card reads list.
 */
final class UnreadClickListener implements View.OnClickListener {
	private final QuaveRiaReaderActivity activity;

	UnreadClickListener(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.openSwipesList();
	}
}

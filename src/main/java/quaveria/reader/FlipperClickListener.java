package quaveria.reader;

import android.view.View;

/**
 * A tap on the card shows its other side.
 */
final class FlipperClickListener implements View.OnClickListener {
	private final DisplayCardActivity activity;

	FlipperClickListener(DisplayCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onClick(view);
	}
}

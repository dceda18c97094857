/*
 * Opens TermsAndConditionsActivity from the held reader activity on any click, whichever view was
 * clicked.
 */
package quaveria.reader;

import android.content.Intent;
import android.view.View;

/**
 * The About dialog's terms and conditions link.
 */
final class TermsClickListener implements View.OnClickListener {
	private final QuaveRiaReaderActivity activity;

	TermsClickListener(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.startActivity(new Intent(activity, TermsAndConditionsActivity.class));
	}
}

/*
 * Runnable that updates TapNGoActivity's reading screen, setting the spinner message to "Getting
 * Card Data" and the sub text to the remove-your-card string resource.
 */
package quaveria.reader;

import android.content.res.Resources;

final class GettingCardDataRunnable implements Runnable {
	final TapNGoActivity activity;
	public final void run() {
		TapNGoActivity.showSpinnerMessage(this.activity, "Getting Card Data");
		
		Resources localResources = activity.getResources();
		String str = localResources.getString(R.string.tap_sub_text_remove_your_card_online);
		TapNGoActivity.updateSubText(activity, str);
	}

	GettingCardDataRunnable(TapNGoActivity activity) {
		this.activity = activity;
	}
}

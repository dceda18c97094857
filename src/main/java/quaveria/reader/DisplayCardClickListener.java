/*
 * Routes clicks from DisplayCardFragment's views to one of three actions, chosen by the integer
 * given at construction. This lets one listener class serve the add-to-list button, the
 * read-another-card button and the card flipper.
 */
package quaveria.reader;

import android.view.View;

import quaveria.interfaces.IDisplayCard;

public final class DisplayCardClickListener implements View.OnClickListener {
  // 0: add to list, 1: read another card, otherwise: flip the card
  public final int action;
  public final DisplayCardFragment fragment;

  public DisplayCardClickListener(DisplayCardFragment displayCardFragment, int action) {
    this.action = action;
    this.fragment = displayCardFragment;
  }

  @Override // android.view.View.OnClickListener
  public final void onClick(View view) {
    switch (this.action) {
      case 0:
        DisplayCardFragment displayCardFragment = this.fragment;
        ((IDisplayCard)displayCardFragment.getActivity()).saveCurrentCard();
        return;
      case 1:
        DisplayCardFragment.onReadAnotherCardClick(this.fragment, view);
        return;
      default:
        DisplayCardFragment.flipCard(this.fragment, view);
        return;
    }
  }
}

/*
 * Lets one OnCheckedChangeListener class serve three kinds of owner. Each constructor records its
 * target and a kind code. onCheckedChanged switches on that code and calls the matching static
 * handler, passing the target cast back to its type together with the button and the new checked
 * state.
 */
package quaveria.reader;

import android.widget.CompoundButton;

import swipe.SwipeListAdapter;

// Forwards checked-change events to the target picked by the constructor used.
public final class CheckedChangeListener
implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final Object target;

    public CheckedChangeListener(QRCodeCaptureActivity target) {
        this.kind = 0;
        this.target = target;
    }

    public CheckedChangeListener(SettingsActivity target) {
        this.kind = 1;
        this.target = target;
    }

    public CheckedChangeListener(SwipeListAdapter target) {
        this.kind = 2;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // kind is fixed by the constructor: 0 and 1 have their own cases, and 2 reaches the
        // default branch, which casts to SwipeListAdapter.
        switch (this.kind) {
            case 0:
                QRCodeCaptureActivity.onOfflineSwitchChanged(
                (QRCodeCaptureActivity) this.target, button, isChecked);
                return;
            case 1:
                SettingsActivity.onSaveImagesChanged(
                (SettingsActivity) this.target, button, isChecked);
                return;
            default:
                SwipeListAdapter.onItemCheckedChanged(
                (SwipeListAdapter) this.target, button, isChecked);
                return;
        }
    }
}

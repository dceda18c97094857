/*
 * At construction, an end drawable is added if the layout gave none, using the platform clear
 * icon. Finger lifts that land over that drawable are caught and passed to the listener set with
 * setDrawableClickListener; all other touches go to the normal EditText handling.
 */
package quaveria.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear button at its end. A tap on the button goes to the
 * OnDrawableClickListener, which clears the field.
 */
public class ClearableEditText extends EditText {

    public interface OnDrawableClickListener {
        void onDrawableClick();
    }

    private OnDrawableClickListener drawableClickListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Relative compound drawables are ordered start, top, end, bottom, so index 2 is the end
        // slot. A drawable already set there is kept.
        Drawable[] drawables = getCompoundDrawablesRelative();
        if (drawables[2] == null) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1],
                    context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel), drawables[3]);
        }
    }

    public void setDrawableClickListener(OnDrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // Only the lift is checked, and only when both an end drawable and a listener exist.
        if (event.getAction() == MotionEvent.ACTION_UP && end != null && drawableClickListener != null) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // The hit zone is the icon width plus the end padding, measured from the end edge. For
            // a 300 px left-to-right field with a 48 px icon and 16 px padding, taps at x ≥ 236
            // count; in right-to-left, taps at x ≤ 64 count.
            int width = end.getBounds().width() + getPaddingEnd();
            if (rtl ? event.getX() <= width : event.getX() >= getWidth() - width) {
                drawableClickListener.onDrawableClick();
                // Returning true consumes the lift, so the EditText does not process it as well.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

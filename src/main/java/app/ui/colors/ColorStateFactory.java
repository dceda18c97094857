/*
 * Builds a two-state ColorStateList from an existing one. Selected views get the source's
 * selected-and-pressed color, and all other states get its pressed color, each with its alpha
 * doubled.
 */
package app.ui.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

public class ColorStateFactory {
    private static final int[] SELECTED_PRESSED_STATE = new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
    private static final int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};
    private static final int[] SELECTED_STATE = new int[]{android.R.attr.state_selected};

    /**
     * Order matters: ColorStateList uses the first spec that matches, and StateSet.NOTHING matches
     * every state, so it must come last.
     */
    public static ColorStateList createSelector(ColorStateList color) {
        return new ColorStateList(
                new int[][]{
                        SELECTED_STATE, // Selected
                        StateSet.NOTHING // Normal
                },
                new int[]{
                        colorForStates(color, SELECTED_PRESSED_STATE),
                        colorForStates(color, PRESSED_STATE)
                }
        );
    }

    // Picks the color for the given states and doubles its alpha, capped at fully opaque.
    private static int colorForStates(ColorStateList color, int[] drawableState) {
        int baseColor = 0;
        if (color != null) {
            baseColor = color.getColorForState(drawableState, color.getDefaultColor());
        }
        // Example: alpha 0x40 becomes 0x80, while alpha 0xA0 doubles to 0x140 and is capped at
        // 0xFF; a null list gives 0, which stays transparent.
        return ColorUtils.setAlphaComponent(baseColor, Math.min(Color.alpha(baseColor)*2, 0xFF));
    }
}

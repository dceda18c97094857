/*
 * Divides the pixel size by the display density and rounds to the nearest dp, e.g. 1080 px at
 * density 2.625 is 411.43, giving 411.
 */
package app.display;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in density-independent pixels.
 */
public class DisplayUtils {

    public static int getWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static int getHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }
}

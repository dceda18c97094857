package ui.shadow;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class ShadowPaddingHelper extends DrawableWrapper {    /**
     * Returns cornerRadius, increased by (1 - cos 45°) times maxShadowSize when addPadding is set.
     * @param cornerRadius the corner radius
     * @param maxShadowSize the max. size of the shadow
     * @param addPadding if true extra padding will be added
     * @return the inset
     */
    public static float calculateInset(float cornerRadius, float maxShadowSize, boolean addPadding) {
        if (addPadding) {
            // With cornerRadius 8 and maxShadowSize 10 this gives 8 + 0.2929 * 10 ≈ 10.93.
            return (float) (cornerRadius + (1.0 - COS_45_DEG) * maxShadowSize);
        } else {
            return cornerRadius;
        }
    }

    /**
     * Returns 1.5 times cornerRadius, increased by (1 - cos 45°) times maxShadowSize when addPadding is set.
     * @param cornerRadius the corner radius
     * @param maxShadowSize the max. size of the shadow
     * @param addPadding if true extra padding will be added
     * @return the padding
     */
    public static float calculatePadding(float cornerRadius, float maxShadowSize, boolean addPadding) {
        if (addPadding) {
            // With cornerRadius 8 and maxShadowSize 10 this gives 12 + 2.93 ≈ 14.93.
            return (float) (cornerRadius * 1.5f + (1.0 - COS_45_DEG) * maxShadowSize);
        } else {
            return cornerRadius * 1.5f;
        }
    }    public void setCornerRadiusSize(float cornerRadius) {
        throw null;
    }

    public float getCornerRadius() {
        throw null;
    }

    public final void setShadowSize(float shadowSize) {
        throw null;
    }

    /**
     * About 0.7071, so (1 - COS_45_DEG) is about 0.2929.
     */
    static final double COS_45_DEG = Math.cos(Math.toRadians(45.0D));

    protected ShadowPaddingHelper() {
        super(null);
    }
}

/*
 * Carries the settings for CardBuilder.applyRounding: a corner radius, a backing colour and an
 * optional front and back border.
 */
package uk.co.ixtetix.android.smartcard.sdk.render;

public class CardRenderRoundingParams {

    public int cornerRadius;
    public int backgroundColor;
    public CardRenderRoundingBorder roundingBorderFront;
    public CardRenderRoundingBorder roundingBorderBack;

    /**
     * A null border means that side gets rounding and the background colour but no border.
     */
    public boolean isApplyBackBorder() {
        return roundingBorderBack != null;
    }

    public boolean isApplyFrontBorder() {
        return roundingBorderFront != null;
    }

    /**
     * Leaves both borders null, so neither side gets a border.
     */
    public CardRenderRoundingParams(int cornerRadius, int backgroundColour) {
        this.cornerRadius = cornerRadius;
        this.backgroundColor = backgroundColour;
    }

    public CardRenderRoundingParams(int cornerRadius, int backgroundColour, CardRenderRoundingBorder roundingBorderFront, CardRenderRoundingBorder roundingBorderBack) {
        this.cornerRadius = cornerRadius;
        this.backgroundColor = backgroundColour;
        this.roundingBorderFront = roundingBorderFront;
        this.roundingBorderBack = roundingBorderBack;
    }
}

package uk.co.ixtetix.android.smartcard.sdk.render;

/**
 * A border drawn round a card's rounded corners: its colour and width in pixels.
 */
public class CardRenderRoundingBorder {
    public int borderColour;
    public int borderWidth;

    public CardRenderRoundingBorder(int borderColour, int borderWidth) {
        this.borderColour = borderColour;
        this.borderWidth = borderWidth;
    }
}

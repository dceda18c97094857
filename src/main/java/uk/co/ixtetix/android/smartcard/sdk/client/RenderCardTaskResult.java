/*
 * Carries the front and back bitmaps of a render and whether it succeeded.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import android.graphics.Bitmap;

/**
 * The two drawn sides of a card.
 */
public class RenderCardTaskResult {
    public Bitmap cardFront;
    public Bitmap cardBack;
    public boolean success;

    /**
     * Leaves both bitmaps null and success false; the setters fill it in step by step.
     */
    public RenderCardTaskResult() {
    }

    /**
     * Given both sides, the result counts as a success.
     */
    public RenderCardTaskResult(Bitmap cardFront, Bitmap cardBack) {
        this.cardFront = cardFront;
        this.cardBack = cardBack;
        this.success = true;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCardFront(Bitmap cardFront) {
        this.cardFront = cardFront;
    }

    public void setCardBack(Bitmap cardBack) {
        this.cardBack = cardBack;
    }
}

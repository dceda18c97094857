/*
 * Checked exception for card drawing failures, made from a message, optionally with the underlying
 * cause.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A failure drawing a card.
 */
public class CardRenderException extends Exception {

    public CardRenderException(String message) {
        super(message);
    }

    public CardRenderException(String message, Throwable cause) {
        super(message, cause);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * Card data that can't be read as its scheme describes.
 */
public class CardDataException extends Exception {

    public CardDataException(String message) {
        super(message);
    }

    public CardDataException(String message, Throwable cause) {
        super(message, cause);
    }
}

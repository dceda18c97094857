package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A failure talking to the card over NFC.
 */
public class SmartcardHandlerException extends Exception {

    public SmartcardHandlerException(String message) {
        super(message);
    }

    public SmartcardHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}

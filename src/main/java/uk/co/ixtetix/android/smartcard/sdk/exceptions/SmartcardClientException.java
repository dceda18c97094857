/*
 * Checked exception holding a message and, through the second constructor, the exception that
 * caused the failure.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * The exception carried by a SmartcardClientError.
 */
public class SmartcardClientException extends Exception {

    public SmartcardClientException(String message) {
        super(message);
    }

    public SmartcardClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

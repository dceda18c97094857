package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A failure reading one integration's data from a card; the core read still succeeds.
 */
public class SchemeIntegrationReadException extends Exception {

    public SchemeIntegrationReadException(String message, Throwable cause) {
        super(message, cause);
    }
}

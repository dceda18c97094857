package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A failure storing data synced from the management server.
 */
public class ServerSyncException extends Exception {

    public ServerSyncException(String message) {
        super(message);
    }

    public ServerSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}

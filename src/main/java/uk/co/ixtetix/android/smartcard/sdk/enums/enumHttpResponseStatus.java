package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Outcome of an HTTP call as HttpRequest classifies it.
 */
public enum enumHttpResponseStatus {
    SUCCESS,
    BAD_REQUEST,
    UNAUTHORISED,
    FORBIDDEN,
    TIMEOUT,
    SERVER_ERROR,
    OFFLINE
}

package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Error of the last scheme sync; stored in Realm by ordinal, so keep the order.
 */
public enum enumSyncErrorCode {
    CLIENT_ERROR,
    INTERNAL_ERROR,
    OFFLINE,
    SERVER_ERROR,
    SERVER_UNAVAILABLE,
    UNAUTHORISED
}

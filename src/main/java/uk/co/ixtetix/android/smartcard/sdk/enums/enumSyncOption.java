package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * How readCard treats the server: read only, sync then read, or sync only.
 */
public enum enumSyncOption {
    NO_SYNC,
    SYNC,
    SYNC_ONLY
}

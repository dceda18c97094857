package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Reachability of the management (physical) and Vircarda (virtual) servers.
 */
public enum enumConnectionStatus {
    GOOD,
    NO_ONLINE_PHYSICAL,
    NO_ONLINE_VIRTUAL,
    UNAVAILABLE,
    OFFLINE,
    UNKNOWN
}

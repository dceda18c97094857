package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Whether the server asks the app to upgrade.
 */
public enum enumVersionStatus {
    SHOULD_UPGRADE,
    MUST_UPGRADE
}

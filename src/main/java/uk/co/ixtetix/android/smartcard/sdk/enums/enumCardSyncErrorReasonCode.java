package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Reason a card sync failed: the SDK's own codes (from the sync server's HTTP code) and the server's reason names.
 */
public enum enumCardSyncErrorReasonCode {
    UNKNOWN_CARD,
    CARD_IN_WRONG_STATE,
    SYNC_TIMED_OUT,
    UNKNOWN_CARD_TYPE,
    SERVICE_FAILURE,
    UPSTREAM_DATA_UNAVAILABLE,
    FailedToDecodeMessage,
    InvalidCardResponse,
    CardError
}

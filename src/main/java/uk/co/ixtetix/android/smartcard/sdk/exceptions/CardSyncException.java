package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;

/**
 * Why a card sync failed; a read that fell back to the offline data carries it in its result.
 */
public class CardSyncException extends Exception {

    private enumCardSyncErrorReasonCode cardSyncErrorCode;

    public CardSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardSyncException(String message, enumCardSyncErrorReasonCode cardSyncErrorCode, Throwable cause) {
        super(message, cause);
        this.cardSyncErrorCode = cardSyncErrorCode;
    }

    public enumCardSyncErrorReasonCode getCardSyncErrorCode() {
        return cardSyncErrorCode;
    }
}

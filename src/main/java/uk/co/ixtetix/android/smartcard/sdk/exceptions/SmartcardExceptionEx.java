/*
 * Checked exception that pairs a failure message with the client error type to report. Of its
 * three constructors, one adds the underlying cause and another adds a card sync reason code; none
 * sets both.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;

/**
 * A task failure that carries the error type to post, and for card syncs the reason code.
 */
public class SmartcardExceptionEx extends Exception {

    /**
     * Set from the errorType argument by every constructor and never changed afterwards.
     */
    private final enumSmartcardClientErrorType smartcardClientErrorType;
    /**
     * Only the reason-code constructor sets this; after the other two constructors,
     * getCardSyncErrorCode returns null.
     */
    private enumCardSyncErrorReasonCode cardSyncErrorCode;

    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType errorType) {
        super(message);
        this.smartcardClientErrorType = errorType;
    }

    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType errorType, Throwable cause) {
        super(message, cause);
        this.smartcardClientErrorType = errorType;
    }

    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType errorType, enumCardSyncErrorReasonCode cardSyncErrorCode) {
        super(message);
        this.smartcardClientErrorType = errorType;
        this.cardSyncErrorCode = cardSyncErrorCode;
    }

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return smartcardClientErrorType;
    }

    public enumCardSyncErrorReasonCode getCardSyncErrorCode() {
        return cardSyncErrorCode;
    }
}

/*
 * Wraps an error category with an optional SmartcardClientException and renders that exception's
 * cause chain as one message string through Helpers.getExceptionDetails.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;

public class SmartcardClientError {

    private enumSmartcardClientErrorType smartcardClientErrorType;
    private SmartcardClientException smartcardClientException;


    public SmartcardClientError(enumSmartcardClientErrorType smartcardClientErrorType, SmartcardClientException smartcardClientException) {
        this.smartcardClientErrorType = smartcardClientErrorType;
        this.smartcardClientException = smartcardClientException;

    }

    /**
     * Returns an empty string when no exception is held; otherwise it returns every message in the
     * cause chain in bracketed form, so an exception with message "a" caused by one with message
     * "b" gives "[a],[b]".
     */
    public String getFullErrorMessage() {
        String fullMessage = "";
        if (smartcardClientException != null) {
            fullMessage = new StringBuilder("").append(Helpers.getExceptionDetails(smartcardClientException)).toString();
        }
        return fullMessage;
    }

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return smartcardClientErrorType;
    }

    public SmartcardClientException getSmartcardClientException() {
        return smartcardClientException;
    }

}

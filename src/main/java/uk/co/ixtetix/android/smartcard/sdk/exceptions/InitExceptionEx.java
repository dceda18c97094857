package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;

/**
 * An initialisation failure with the error type to post; an out-of-date app also carries the
 * server's required and desired versions.
 */
public class InitExceptionEx extends InitException {

    private final enumSmartcardClientErrorType smartcardClientErrorType;
    public String requiredVersion;
    public String desiredVersion;

    public InitExceptionEx(String message, enumSmartcardClientErrorType errorType) {
        super(message);
        this.smartcardClientErrorType = errorType;
    }

    public InitExceptionEx(String message, enumSmartcardClientErrorType errorType, String requiredVersion, String desiredVersion) {
        super(message);
        this.smartcardClientErrorType = errorType;
        this.requiredVersion = requiredVersion;
        this.desiredVersion = desiredVersion;
    }

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return smartcardClientErrorType;
    }
}

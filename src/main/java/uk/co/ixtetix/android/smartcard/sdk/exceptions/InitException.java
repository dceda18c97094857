/*
 * Checked exception raised when SDK initialisation fails; InitExceptionEx extends it with an error
 * type.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A failure during SDK initialisation.
 */
public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }
}

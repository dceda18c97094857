/*
 * Signals a smart card failure, optionally with a message and a wrapped cause kept in
 * innerException; only the two-argument constructor also passes that cause to Exception.
 */
package rpl.android.smartcard.communication.api;

public class SmartCardException extends Exception {

	public Exception innerException;

	public SmartCardException() {
		super();
	}

	public SmartCardException(Exception innerException) {
		super();
		this.innerException = innerException;
	}

	public SmartCardException(String message) {
		super(message);
	}

	public SmartCardException(String message, Exception innerException) {
		super(message, innerException);
		this.innerException = innerException;
	}
}

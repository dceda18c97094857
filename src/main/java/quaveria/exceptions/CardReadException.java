package quaveria.exceptions;

/**
 * A card read that could not be completed.
 */
public class CardReadException extends Exception {

	public CardReadException(String message) {
		super(message);
	}

	public CardReadException(String message, Exception cause) {
		super(message, cause);
	}
}

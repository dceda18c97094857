/*
 * A checked exception for card failures. It keeps a wrapped exception in the public innerException
 * field rather than passing it to the superclass as a cause, so getCause() stays null.
 */
package rpl.android.smartcard.cscs;

public class SmartCardException extends Exception {
	public SmartCardException()
	{

	}
	
	public SmartCardException(Exception inner)
	{
		innerException = inner;
	}
	
	public SmartCardException(String message)
	{
		super(message);
	}

	public SmartCardException(String message, Exception inner)
	{
		super(message);
		innerException = inner;
	}

	private static final long serialVersionUID = 5172288426218732798L;
	public Exception innerException;
}

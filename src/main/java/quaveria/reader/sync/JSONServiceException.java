package quaveria.reader.sync;

/**
 * The cause is kept only in innerException and never passed to super, so getCause() returns null.
 */
public class JSONServiceException extends Exception {

    public JSONServiceException(){}
    public JSONServiceException(String message)
    {
        super(message);
    }

    public JSONServiceException(String message, Exception ex)
    {
        super(message);
        innerException = ex;
    }

    /**
     * This constructor leaves the message null.
     */
    public JSONServiceException(Exception ex)
    {
        innerException = ex;
    }

    public Exception innerException;

    private static final long serialVersionUID = 1593420156766055938L;

}

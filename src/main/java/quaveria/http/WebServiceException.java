package quaveria.http;

/**
 * A web service call that failed or gave no usable answer.
 */
public class WebServiceException extends Exception {
    public WebServiceException(String message) {
        super(message);
    }
}

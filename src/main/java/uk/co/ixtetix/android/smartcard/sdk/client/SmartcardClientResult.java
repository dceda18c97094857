package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * A task's outcome: the error (null on success) and the result, which may be set either way.
 */
public class SmartcardClientResult<T> {

    private final SmartcardClientError error;
    private final T result;

    public SmartcardClientResult(SmartcardClientError error, T result) {
        this.error = error;
        this.result = result;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public SmartcardClientError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}

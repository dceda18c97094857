/*
 * Base for the SDK's background tasks. It keeps the caller's option map and event handler, and
 * when constructed it reads the debug-mode and verbose-progress flags from the options. It turns
 * results and errors into SmartcardClientResult objects. Every post method ends in the private
 * deliverResult pair, which wraps the error and result and posts onPostExecute to the main looper.
 * That means the handler runs on the main thread, whatever thread the subclass works on. Progress
 * messages reach the main thread the same way through postProgress. With no event handler, results
 * and progress are dropped silently.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;

/**
 * T is the result type carried in each SmartcardClientResult handed to the event handler.
 */
class ClientTask<T> {

    // -----------------------------------------
    // Options
    // -----------------------------------------
    HashMap<String, String> options;
    /**
     * Becomes true only when the verbose-progress option is exactly the lower-case string true; a
     * missing option or any other value leaves it false.
     */
    private boolean verboseProgress = false;
    /**
     * Chooses between the debug text and the plain text in postErrorMessage.
     */
    boolean debugMode = false;

    public ClientTask(ISmartcardClientEventHandler loginEventHandler, HashMap<String, String> options) {
        this.eventHandler = loginEventHandler;
        this.options = options;

        // The flags are read once here, but the map itself is kept, so later changes to it show up
        // in getOption and not in debugMode or verboseProgress.
        applyOptions(options);
    }

    /**
     * May be null; both delivery paths check it first and then return without doing anything.
     */
    private ISmartcardClientEventHandler eventHandler;

    /**
     * Progress hook; does nothing by default.
     */
    void onProgress(String statusMessage) {

    }

    /**
     * Use to get a single option based on it's name.
     * Use to avoid errors getting a missing option out of the map.
     * @param name The name of the option.
     * @param defaultValue The default value to used if not present.
     * @return whether the option is "true", or the default value if it is not present.
     */
    public boolean getOption(String name, boolean defaultValue) {
        String val;
        // A null name returns the default without looking in the map.
        if (name == null) {
            return defaultValue;
        }
        if(options != null && options.containsKey(name)) {
            val = options.get(name);

            // The comparison is case-sensitive, so "True" or "1" give false rather than the
            // default; a key mapped to null throws NullPointerException here.
            return val.equals("true");
        }

        return defaultValue;
    }

    void postProgress(String message) {
        if(eventHandler == null || message == null) {
            return;
        }
        else {
            // Posting means the handler sees the message later, after this method has returned.
            Handler handler = new Handler(Looper.getMainLooper());

            // pass the message to the event handler on the main thread
            handler.post(() -> reportProgress(message));
        }
    }


    private void reportProgress(String message) {
        eventHandler.onProgressUpdate(message);
    }

    private void applyOptions(HashMap<String, String> options) {
        if(options != null) {
            if(options.containsKey("debug-mode")) {
                String value = options.get("debug-mode");
                // Only the exact string true sets the flag, and nothing in this class sets it back
                // to false.
                if(value.equals("true")) {
                    debugMode = true;
                }
            }

            if(options.containsKey("verbose-progress")) {
                String value = options.get("verbose-progress");
                if(value.equals("true")) {
                    verboseProgress = true;
                }
            }
        }
    }


    /**
     * A null error marks the SmartcardClientResult as a success.
     */
    void postResult(T result) {
        // pass the result to the event handler without an error
        deliverResult(result, null);
    }


    void postInternalError(T result, String message, Throwable e) {
        postErrorWithCause(
                result,
                enumSmartcardClientErrorType.INTERNAL_ERROR,
                message,
                e
        );
    }

    /**
     * Keeps the error type carried by the SmartcardExceptionEx and wraps its message and cause in
     * a new SmartcardClientException.
     */
    void postException(SmartcardExceptionEx ex, T result) {
        SmartcardClientError error = new SmartcardClientError(
                ex.getSmartcardClientErrorType(),
                new SmartcardClientException(ex.getMessage(), ex.getCause())
        );

        deliverResult(result, error);
    }

    /**
     * Checks for null and uses internal error if so.
     */
    void postErrorType(enumSmartcardClientErrorType enumErrorType, String message) {
        if(enumErrorType == null) {
            enumErrorType = enumSmartcardClientErrorType.INTERNAL_ERROR;
        }

        SmartcardClientException smartcardClientException = new SmartcardClientException(message);

        SmartcardClientError smartcardClientError = new SmartcardClientError(enumErrorType,smartcardClientException);

        // Passes a null result, so the handler receives only the error.
        deliverResult(null, smartcardClientError);
    }

    /**
     * Checks for null and uses internal error if so.
     * Won't post the debug message unless debug mode is true.
     */
    void postErrorMessage(T result, String message, enumSmartcardClientErrorType enumErrorType, String debugMessage) {
        if (enumErrorType == null) {
            enumErrorType = enumSmartcardClientErrorType.INTERNAL_ERROR;
        }

        if(debugMessage == null) {
            // With no debug message, both branches below produce the same text.
            debugMessage = message;
        }

        // For example, message "Read failed" with debugMessage "timeout at step 3" gives "timeout
        // at step 3" in debug mode and "Read failed" otherwise.
        SmartcardClientException smartcardClientException =
                new SmartcardClientException(debugMode ? debugMessage : message);
        SmartcardClientError smartcardClientError =
                new SmartcardClientError(enumErrorType, smartcardClientException);

        deliverResult(result, smartcardClientError);
    }

    /**
     * Checks for null and uses internal error.
     */
    void postErrorWithCause(T result, enumSmartcardClientErrorType enumErrorType,String message, Throwable cause) {
        if(enumErrorType == null) {
            enumErrorType = enumSmartcardClientErrorType.INTERNAL_ERROR;
        }

        SmartcardClientException smartcardClientException = new SmartcardClientException(message, cause);
        SmartcardClientError smartcardClientError = new SmartcardClientError(enumErrorType,
                smartcardClientException);

        deliverResult(result, smartcardClientError);
    }

    /**
     * Gives the same outcome as postErrorWithCause, with the arguments in a different order.
     */
    void postTypedError(enumSmartcardClientErrorType errorType, String message, Throwable cause, T result) {
        if (errorType == null) {
            errorType = enumSmartcardClientErrorType.INTERNAL_ERROR;
        }

        SmartcardClientException smartcardClientException = new SmartcardClientException(message, cause);
        SmartcardClientError smartcardClientError = new SmartcardClientError(errorType,
                smartcardClientException);

        deliverResult(result, smartcardClientError);
    }

    private void deliverResult(T result, SmartcardClientError smartcardClientError) {
        if(eventHandler == null) {
            return;
        }

        // The lambda passes the error first, which selects the private overload below rather than
        // this method again, because a SmartcardClientError cannot be passed as T.
        Runnable r = () -> deliverResult(smartcardClientError, result);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }


    // ====================================================================================
    // Post Execution Handling
    // ====================================================================================

    private void deliverResult(SmartcardClientError error, T singleResult) {
        // Runs on the main thread, inside the posted Runnable.
        SmartcardClientResult<T> clientResult = new SmartcardClientResult<>(error, singleResult);
        eventHandler.onPostExecute(clientResult);
    }

}

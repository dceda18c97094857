package uk.co.ixtetix.android.smartcard.sdk.http;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;

/**
 * Base of every server response: the HTTP outcome beside the fields read from the JSON body.
 * The HTTP fields are transient so a body can never set them.
 */
public class BaseHttpResponse {

    private transient String httpResponseMessage;
    private transient int httpCode;
    private transient String httpResponseDetail;
    transient enumHttpResponseStatus httpResponseStatus;
    transient Exception httpException;
    transient String rawHttpResponse;

    public BaseHttpResponse(String message, int code, String detail) {
        this.httpResponseMessage = message;
        this.httpCode = code;
        this.httpResponseDetail = detail;
        this.httpResponseStatus = toStatus(code);
    }

    static enumHttpResponseStatus toStatus(int code) {
        if (code >= 200 && code < 300) {
            return enumHttpResponseStatus.SUCCESS;
        } else if (code == 401) {
            return enumHttpResponseStatus.UNAUTHORISED;
        } else if (code == 403) {
            return enumHttpResponseStatus.FORBIDDEN;
        } else if (code >= 400 && code < 500) {
            return enumHttpResponseStatus.BAD_REQUEST;
        } else if (code >= 300) {
            return enumHttpResponseStatus.SERVER_ERROR;
        }
        return enumHttpResponseStatus.OFFLINE;
    }

    public boolean isHTTPSuccess() {
        return httpResponseStatus == enumHttpResponseStatus.SUCCESS;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public enumHttpResponseStatus getHttpResponseStatus() {
        return httpResponseStatus;
    }

    public Exception getHttpException() {
        return httpException;
    }

    public String getRawHttpResponse() {
        return rawHttpResponse;
    }

    public String getRawHttpResponseTrimmed() {
        return rawHttpResponse == null ? "" : rawHttpResponse.trim();
    }

    /**
     * Code, message and detail (the error body or the exception).
     */
    public String getHTTPResponseDetailedMessage() {
        return String.format("%d %s %s", httpCode, httpResponseStatus, httpResponseMessage)
                + (httpResponseDetail == null ? "" : ": " + httpResponseDetail);
    }

    /**
     * The detailed message in debug mode, else code and status only.
     */
    public String getHTTPResponseMessage(boolean debugMode) {
        return debugMode ? getHTTPResponseDetailedMessage() : String.format("%d %s", httpCode, httpResponseStatus);
    }
}

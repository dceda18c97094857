package uk.co.ixtetix.android.smartcard.sdk.models.request;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /apps/{appIdentifierName}: the lowest app version the server accepts and the one
 * it would like (semantic versions).
 */
public class AppInfoResponse extends BaseHttpResponse {
    public String requiredVersion;
    public String desiredVersion;

    public AppInfoResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /hello: the server's time (ISO 8601, UTC), which the one-time codes are made from.
 */
public class HelloResponse extends BaseHttpResponse {
    public String serverTime;

    public HelloResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of the Vircarda ping; only its HTTP outcome is read.
 */
public class HelloVircardaResponse extends BaseHttpResponse {

    public HelloVircardaResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

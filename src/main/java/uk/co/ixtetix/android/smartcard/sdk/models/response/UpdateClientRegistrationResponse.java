package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of an instance update; only its HTTP outcome is read.
 */
public class UpdateClientRegistrationResponse extends BaseHttpResponse {

    public UpdateClientRegistrationResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

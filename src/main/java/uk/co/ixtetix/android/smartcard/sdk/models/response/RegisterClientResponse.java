package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of an instance registration: the new instance's id, later sent as 'Authorization: App <id>'.
 */
public class RegisterClientResponse extends BaseHttpResponse {
    public String appInstanceIdentifier;

    public RegisterClientResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

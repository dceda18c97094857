package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /schemes: the schemes this app may read and when each last changed.
 */
public class GetSchemeListResponse extends BaseHttpResponse {
    public List<SchemeListItem> schemes;
    public String dateLastUpdated;

    public GetSchemeListResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /integrations: the integrations this app may read.
 */
public class GetIntegrationListResponse extends BaseHttpResponse {
    public List<IntegrationListItem> integrations;
    public String dateLastUpdated;

    public GetIntegrationListResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

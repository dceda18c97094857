package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /schemes/{id}/render-data; its raw body {"data": "<render items JSON>"} is what is read.
 */
public class GetRenderItemsResponse extends BaseHttpResponse {

    public GetRenderItemsResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /render-data: the images added or changed since deltaToken, and the token for next time.
 */
public class GetRenderImagesResponse extends BaseHttpResponse {
    public List<BaseRenderImage> data;
    public String deltaToken;

    public GetRenderImagesResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

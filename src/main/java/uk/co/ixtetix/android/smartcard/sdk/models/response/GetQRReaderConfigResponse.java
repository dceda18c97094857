package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of Vircarda's GetQRReaderConfig: its time (ISO 8601, UTC) and how far the device clock may drift.
 */
public class GetQRReaderConfigResponse extends BaseHttpResponse {
    public String serverDateTimeUTC;
    public long timeWarningThresholdSeconds;

    public GetQRReaderConfigResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

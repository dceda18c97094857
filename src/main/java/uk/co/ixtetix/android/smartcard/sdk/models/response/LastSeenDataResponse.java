package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * A card's data as the server last saw it (after a sync, or for a static QR code).
 */
public class LastSeenDataResponse extends BaseHttpResponse {
    public CardData data;

    public LastSeenDataResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

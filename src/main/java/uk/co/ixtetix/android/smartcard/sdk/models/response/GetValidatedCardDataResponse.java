package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of POST /smartcards/carddata/validated: the server's data for a validated card, or that the card must be synced first.
 */
public class GetValidatedCardDataResponse extends BaseHttpResponse {
    public CardData data;
    public boolean isCardSyncRequired;

    public GetValidatedCardDataResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

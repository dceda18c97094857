package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Vircarda's answer to a read token: result is SUCCESS, REJECTED or RETRY_LATER; cardData is the
 * AES-encrypted (base64) card data JSON, cardDataSignature its SHA1withRSA signature.
 */
public class GetCardDataFromReadTokenResponse extends BaseHttpResponse {

    public enum Result {
        SUCCESS,
        REJECTED,
        RETRY_LATER
    }

    public Result result;
    public String cardData;
    public String cardDataSignature;
    public String rejectionReason;

    public GetCardDataFromReadTokenResponse(String message, int code, String detail) {
        super(message, code, detail);
    }

    public Result getResult() {
        return result;
    }
}

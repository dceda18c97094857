package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.UUID;

/**
 * Body of the Vircarda GetCardDataFromReadToken call. iVKey is the AES IV (16 characters) the
 * server encrypts the returned card data with.
 */
public class GetCardDataFromReadTokenRequest {
    public String locationName;
    public String readerName;
    public double longitude;
    public double latitude;
    public String cardReadDateTime;
    public String cardReadSwipeType;
    public String payloadUniqueID;
    public String cardReadSwipeMethod;
    public String cardReadToken;
    public boolean noCardData;
    public String iVKey;

    public GetCardDataFromReadTokenRequest() {
        iVKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}

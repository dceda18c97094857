package rpl.android.smartcard.api.obj;

import java.util.Date;
import java.util.UUID;

/**
 * Body of GetCardDataFromReadToken. iVKey is the AES IV (16 characters) the server encrypts the
 * card data it returns with; each request makes its own.
 */
public class GetCardDataFromReadTokenRequest
{
    public String locationName;
    public String readerName;
    public double longitude;
    public double latitude;
    public Date cardReadDateTime;
    public String cardReadSwipeType;
    public String payloadUniqueID;
    public String cardReadSwipeMethod;
    public String cardReadToken;
    public boolean noCardData;
    public String iVKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
}

/*
 * The server's reply to a read token: a result, card data with its signature, or a rejection
 * reason.
 */
package rpl.android.smartcard.api.obj;

public class GetCardDataFromReadTokenResponse
{
    public enum Result
    {
        RETRY_LATER,
        SUCCESS,
        REJECTED
    }

    public Result result;
    public String cardData;
    public String cardDataSignature;
    public String rejectionReason;

    public Result getResult()
    {
        return result;
    }
}

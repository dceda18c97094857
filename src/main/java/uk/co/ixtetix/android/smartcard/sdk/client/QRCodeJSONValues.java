package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Decrypted dynamic QR token: time stamp (ms), payload id, signed card read token, card number,
 * user name, card scheme. st is the 36-character read token followed by its base64 signature.
 */
public class QRCodeJSONValues {
    public String ts;
    public String id;
    public String st;
    public String cn;
    public String us;
    public String cs;
    public transient String jsonStr;

    public String getCardDataToken() {
        return st.substring(0, 36);
    }

    public String getCardDataSignature() {
        return st.substring(36);
    }
}

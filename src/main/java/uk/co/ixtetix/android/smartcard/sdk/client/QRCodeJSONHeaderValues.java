package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Outer JSON of a dynamic QR code: the scheme id and the encrypted token (base64).
 */
public class QRCodeJSONHeaderValues {
    public String si;
    public String dt;
}

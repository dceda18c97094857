package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * The card holder named inside a dynamic QR code.
 */
public class QRCodeMemberInfo {
    public String cscsNumber;
    public String fullName;
    public String scheme;
}

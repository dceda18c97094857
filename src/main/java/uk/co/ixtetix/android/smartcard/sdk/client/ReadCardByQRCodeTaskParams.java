package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * A scanned QR code and the read's details. hasQRAlreadyBeenRead rejects a dynamic code (a static
 * one is still looked up); forceOfflineMode skips the server check.
 */
public class ReadCardByQRCodeTaskParams {
    public String qrCodeString;
    public CardReadInfo cardReadInfo;
    public boolean hasQRAlreadyBeenRead;
    public boolean forceOfflineMode;

    public ReadCardByQRCodeTaskParams(String qrCodeString, CardReadInfo cardReadInfo) {
        this.qrCodeString = qrCodeString;
        this.cardReadInfo = cardReadInfo;
    }
}

package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Body of POST /smartcards/carddata/qr: the scanned text of a static QR code.
 */
public class GetStaticQRCodeDataRequest {
    public String qrCodeData;

    public GetStaticQRCodeDataRequest(String qrCodeData) {
        this.qrCodeData = qrCodeData;
    }
}

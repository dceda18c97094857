/*
 * Input for a QR code card read. The constructor sets the metadata and raw QR string, and
 * forceOfflineMode defaults to false.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardByQRCodeTaskParams
{
    public IMetadata metadata;
    public String qrCodeString;
    public boolean forceOfflineMode;
    /**
     * Starts as an empty CardReadInfo, so callers fill its fields without creating one.
     */
    public CardReadInfo cardReadInfo = new CardReadInfo();

    public ReadCardByQRCodeTaskParams(IMetadata metadata, String qrCodeString)
    {
        this.metadata = metadata;
        this.qrCodeString = qrCodeString;
    }
}

/*
 * Holds the outcome of a QR code card read: metadata, card data, read status, raw QR string,
 * member info and any rejection message.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardByQRCodeTaskResult
{
    public IMetadata Metadata;
    public CardData CardData;
    public enumQRCodeReadResult qrCodeReadResult;
    public String qrCodeString;
    public QRCodeMemberInfo qrCodeMemberInfo;
    public String rejectedMessage;
}

package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;

/**
 * A QR read: its outcome, the card data when the server gave it, and the member shown in the code.
 */
public class ReadCardByQRCodeTaskResult {
    public enumQRCodeReadResult qrCodeReadResult;
    public CardData cardData;
    public String qrCodeString;
    public String serverRejectionReasonMessage;
    public String failureMessage;
    public QRCodeMemberInfo qrCodeMemberInfo;
}

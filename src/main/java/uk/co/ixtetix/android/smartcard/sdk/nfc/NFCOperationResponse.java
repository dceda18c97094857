package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

/**
 * The card's answers (base64, status word included) to one sync operation's APDUs.
 */
public class NFCOperationResponse {
    public String Name;
    public String Transaction;
    public List<String> ApduResponses;
}

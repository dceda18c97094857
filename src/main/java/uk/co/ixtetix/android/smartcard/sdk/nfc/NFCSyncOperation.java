package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

/**
 * One operation the sync server asks the card to run: its APDUs (base64), sent in order.
 */
public class NFCSyncOperation {
    public String name;
    public String transaction;
    public List<String> apduCommands;
}

package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of POST /smartcards/sync: 204 when the card is up to date, 206 with the operations to
 * run on the card next; syncPlan names the sync.
 */
public class SyncResponse extends BaseHttpResponse {
    public String syncPlan;
    public List<NFCSyncOperation> operations;

    public SyncResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

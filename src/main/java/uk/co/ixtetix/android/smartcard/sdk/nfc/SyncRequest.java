package uk.co.ixtetix.android.smartcard.sdk.nfc;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of POST /smartcards/sync: the card's primary applet AID (base64), the sync plan the
 * server named in its last answer (null at first) and the card's answers to that answer's
 * operations (empty at first).
 */
public class SyncRequest {
    public String Aid;
    public String SyncPlan;
    public List<NFCOperationResponse> Operations = new ArrayList<>();

    public SyncRequest(byte[] aid) {
        this.Aid = Base64.encodeToString(aid, Base64.NO_WRAP);
    }
}

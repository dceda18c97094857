package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import android.util.Base64;

/**
 * A cached AID (base64) and the ATR it was mapped from.
 */
public class AIDATRResolverDTO {
    public String aid;
    public String atr;
    public byte[] aidBytes;

    public AIDATRResolverDTO(String aid, String atr) {
        this.aid = aid;
        this.atr = atr;
        this.aidBytes = Base64.decode(aid, Base64.NO_WRAP);
    }
}

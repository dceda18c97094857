/*
 * Persists a link from an AID string to an ATR string with an integer weighting as a Realm row.
 * Rows can be built with the three-argument constructor and start unmanaged until copied into a
 * Realm.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The ATR an AID was last mapped from, one row per AID.
 */
public class RealmAIDATR extends RealmObject {

    /**
     * Realm rejects or merges a second row with the same aid, depending on how it is inserted.
     */
    @PrimaryKey
    private String aid;

    private String atr;

    /**
     * Stored exactly as given, and nothing in this class bounds it or orders rows by it.
     */
    private int weighting;

    public String getAid() {
        return aid;
    }
    public String getAtr() {
        return atr;
    }
    public int getWeighting() {
        return weighting;
    }
    public void setAid(String aid) {
        this.aid = aid;
    }
    public void setAtr(String atr) {
        this.atr = atr;
    }
    public void setWeighting(int weighting) {
        this.weighting = weighting;
    }
    public RealmAIDATR()
    {
        super();
    }
    public RealmAIDATR(String aid, String atr, int weighting)
    {
        super();
        this.aid = aid;
        this.atr = atr;
        this.weighting = weighting;
    }
}

/*
 * Stores a weighted link between ATR historic bytes and a scheme id as a Realm row. With no
 * primary key, several rows may share the same historic bytes or the same scheme.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeATRDTO;

public class RealmSchemeATR extends RealmObject {

    private String historicBytes;

    private String schemeId;

    /**
     * An unbounded int; this class neither normalises it nor sorts by it.
     */
    private int weighting;

    public String getHistoricBytes() {
        return historicBytes;
    }
    public String getSchemeId() {
        return schemeId;
    }
    public int getWeighting() {
        return weighting;
    }
    public void setHistoricBytes(String historicBytes) {
        this.historicBytes = historicBytes;
    }
    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }
    public void setWeighting(int weighting) {
        this.weighting = weighting;
    }
    public RealmSchemeATR()
    {
        super();
    }
    /**
     * Builds the row from a SchemeATRDTO by copying historicBytes and weighting as given.
     */
    public RealmSchemeATR(SchemeATRDTO schemeATR)
    {
        super();
        this.historicBytes = schemeATR.historicBytes;
        this.weighting = schemeATR.weighting;
    }
}

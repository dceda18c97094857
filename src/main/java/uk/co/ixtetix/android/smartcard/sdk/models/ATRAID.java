package uk.co.ixtetix.android.smartcard.sdk.models;

/**
 * An ATR (historic bytes) with the applet AIDs (base64) a card showing it carries, and the
 * weight of that mapping.
 */
public class ATRAID {
    private final String atr;
    private final String[] aidArray;
    private final int weighting;

    public ATRAID(String atr, String[] aidArray, int weighting) {
        this.atr = atr;
        this.aidArray = aidArray;
        this.weighting = weighting;
    }

    public String getAtr() {
        return atr;
    }

    public String[] getAidArray() {
        return aidArray;
    }

    public int getWeighting() {
        return weighting;
    }
}

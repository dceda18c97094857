package uk.co.ixtetix.android.smartcard.sdk.models.dto;

/**
 * An ATR (historic bytes) of a scheme's cards and its weight.
 */
public class SchemeATRDTO {
    public String historicBytes;
    public int weighting;

    public SchemeATRDTO(String historicBytes, int weighting) {
        this.historicBytes = historicBytes;
        this.weighting = weighting;
    }
}

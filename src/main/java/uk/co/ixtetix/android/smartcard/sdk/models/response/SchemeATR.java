package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * A card ATR's historic bytes (hex) that point at this hardware type, with a weight against other schemes claiming them.
 */
public class SchemeATR {
    public String historicBytes;
    public int weight;
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * A kind of card hardware a scheme is issued on ("jcop").
 */
public class HardwareType {
    public String identifier;
    public HardwareTypeScriptsAndKeys metadata;
    public List<SchemeATR> atrs;
}

package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * Physical read metadata of a hardware type: the card's applet AIDs (base64; the first is the primary applet), the named NFC scripts and the key sets they authenticate with.
 */
public class HardwareTypeScriptsAndKeys {
    public String[] applications;
    public List<HardwareTypeScript> scripts;
    public List<HardwareTypeKeySet> keys;
}

/*
 * An applet's AID and load name, with its XML and image data stores.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

public class CardDataApplet
{
    public String aid;
    public String appletLoadName;
    public List<CardDataDataStore> xmlDataStores;
    public List<CardDataDataStore> imageDataStores;
}

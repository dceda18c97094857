package uk.co.ixtetix.android.smartcard.sdk.common.response;

import java.util.List;

import rpl.android.smartcard.api.obj.CardDataDataStore;

/**
 * One applet of a card: its AID, its load name and its XML and image data stores (base64).
 */
public class CardDataApplet {
    public String aid;
    public String appletLoadName;
    public List<CardDataDataStore> xmlDataStores;
    public List<CardDataDataStore> imageDataStores;
}

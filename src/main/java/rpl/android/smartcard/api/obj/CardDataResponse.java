package rpl.android.smartcard.api.obj;

import java.util.List;

/**
 * A card's data as the server sends it for a read token.
 */
public class CardDataResponse
{
    public String serialNumber;
    public CardDataApplet primaryApplet;
    public List<CardDataApplet> secondaryApplets;
    public List<CardDataApplet> thirdPartyApplets;
}

package uk.co.ixtetix.android.smartcard.sdk.common.response;

import java.util.List;

/**
 * Card data as Vircarda returns it for a read token (decrypted JSON).
 */
public class CardDataResponse {
    public String serialNumber;
    public CardDataApplet primaryApplet;
    public List<CardDataApplet> secondaryApplets;
    public List<CardDataApplet> thirdPartyApplets;
}

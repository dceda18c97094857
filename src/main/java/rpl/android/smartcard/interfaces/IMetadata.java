/*
 * The contract for one card scheme's metadata: which applets to read, whether a card ATR is
 * supported, and how CardData becomes card info, qualification data and render fields.
 */
package rpl.android.smartcard.interfaces;

import java.util.HashMap;
import java.util.List;

import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.CardData;

public interface IMetadata {
    AppletMetadata PrimaryAppletMetadata();
    List<AppletMetadata> SecondaryAppletMetadata();
    boolean CanReadCard(byte[] cardATR);
    ICardInfo GetCardInfo(CardData cardData);
    List<IQualificationData> GetQualificationData(CardData cardData);
    AppletMetadata ThirdPartyAppletMetadata();
    HashMap<String, String> GetRenderData(CardData cardData);
}

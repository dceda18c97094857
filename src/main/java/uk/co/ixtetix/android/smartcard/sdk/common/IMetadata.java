package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;

/**
 * How a scheme's card data is read: into card info, and into the field values its render items
 * draw.
 */
public interface IMetadata {
    CardData transformCardDataResponse(CardDataResponse response, String msSchemeID);

    ICardInfo getCardInfo(CardData cardData) throws CardDataException;

    HashMap<String, String> getRenderData(CardData cardData) throws CardDataException;
}

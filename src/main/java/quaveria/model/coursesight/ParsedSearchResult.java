package quaveria.model.coursesight;

import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

/**
 * Model for parsed card search results
 */
public class ParsedSearchResult {

    /**
     * Only cardInfo takes part in equals and hashCode; cardData and renderResult never affect
     * equality.
     */
    private CardData cardData;
    private CSCSCardInfo cardInfo;
    /**
     * Never set by the constructor; null until setRenderResult is called.
     */
    private RenderCardTaskResult renderResult;

    /**
     * Constructor
     * @param cardData the card data for the result
     * @param cardInfo the card info for the result
     *
     **/
    public ParsedSearchResult(CardData cardData, CSCSCardInfo cardInfo)
    {
        this.cardData = cardData;
        this.cardInfo=cardInfo;
    }

    /**
     * Get the card info fields
     * @param cardInfo the card info to use in extracting card info fields
     * @return the card info fields
     */
    private String getDupeCheckFields(CSCSCardInfo cardInfo)
    {
        // Builds the duplicate-check key by appending ten card info fields with no separator; a
        // null field is appended as the text "null". Requires a non-null cardInfo, or a
        // NullPointerException is thrown.
        return new StringBuffer()
                .append(cardInfo.getFullName())
                .append(cardInfo.expiryDate)
                .append(cardInfo.cancelledDate)
                .append(cardInfo.type)
                .append(cardInfo.colour)
                .append(cardInfo.bottom)
                .append(cardInfo.top)
                .append(cardInfo.foil)
                .append(cardInfo.logoID)
                .append(cardInfo.cscsRegNo)
                .toString();
    }

    /**
     * Check if two parsed card search results are equal
     * @param o the other parsed card search result to compare to
     * @return true if they are equal, and false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Two results count as the same card when their key strings match, even if their card data
        // or render results differ.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParsedSearchResult that = (ParsedSearchResult) o;
        String param1 = getDupeCheckFields(this.cardInfo);
        String param2 = getDupeCheckFields(that.getCardInfo());
        return param1.equals(param2);
    }

    /**
     * Get the card data for the parsed card search result
     * @return the card data for the parsed card search result
     */
    public CardData getCardData() { return cardData; }

    /**
     * Get the card info for the parsed card search result
     * @return the card info for the parsed card search result
     */
    public CSCSCardInfo getCardInfo() { return cardInfo; }

    /**
     * Get the render result for the parsed card search result
     * @return the render result for the parsed card search result
     */
    public RenderCardTaskResult getRenderResult() { return renderResult; }

    /**
     * Get the hash code for the parsed card search result
     * @return the hash code for the parsed card search result
     */
    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal results always share a hash code. Changing
        // cardInfo while the object sits in a hash set or map makes it unfindable there.
        String param = getDupeCheckFields(this.cardInfo);
        return param.hashCode();
    }

    /**
     * Set the card data for the parsed card search result
     * @param cardData the card data to set to
     */
    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    /**
     * Set the card info for the parsed card search result
     * @param cardInfo the card info to set to
     */
    public void setCardInfo(CSCSCardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * Set the rendertask result for the parsed card search result
     * @param renderResult the render result to set to
     */
    public void setRenderResult(RenderCardTaskResult renderResult) {
        this.renderResult = renderResult;
    }
}

/*
 * Carries the values for a card render data request: a last-updated date, a card scheme name and a
 * platform string, assigned as given.
 */
package rpl.android.rendering;

import java.util.Date;

public class GetCardRenderDataRequest {

    public GetCardRenderDataRequest(Date theLastUpdated, String theCardSchemeName, String thePlatform)
    {
        lastUpdated = theLastUpdated;
        cardSchemeName = theCardSchemeName;
        platform = thePlatform;
    }

    public Date lastUpdated;
    public String cardSchemeName;
    public String platform;
}

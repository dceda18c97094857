/*
 * The scheme name, last update date and platform for fetching render data.
 */
package rpl.android.smartcard.interfaces;

import java.util.Date;

public interface IGetRenderDataParams
{
    public String GetCardSchemeName();
    public Date GetLastUpdated();
    public String GetPlatform();
}

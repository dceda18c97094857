/*
 * A scheme's render items and images, with their last update stamp and a success flag, matching
 * RenderData's fields.
 */
package rpl.android.smartcard.interfaces;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

public interface IGetRenderDataResponse
{
    public String GetLastUpdated();
    public CardRenderImage[] GetRenderImages();
    public CardRenderItem[] GetRenderItems();
    public Boolean GetSuccess();
}

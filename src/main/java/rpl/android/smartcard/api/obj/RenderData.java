package rpl.android.smartcard.api.obj;

import java.io.Serializable;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

/**
 * The render items and images of a scheme, as a render pack file or the GetCardRenderData call
 * gives them.
 */
public class RenderData implements Serializable
{
    public String LastUpdated;
    public CardRenderItem[] RenderItems;
    public CardRenderImage[] RenderImages;
    public boolean Success;
}

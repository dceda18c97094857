/*
 * The card's field values and the render pack to draw them with, both set by the constructor.
 */
package rpl.android.smartcard.api.obj;

import java.util.HashMap;

public class RenderCardTaskParams
{
    public HashMap<String, String> CardData;
    public RenderPack RenderPack;

    public RenderCardTaskParams(HashMap<String, String> cardData, RenderPack renderPack)
    {
        this.CardData = cardData;
        this.RenderPack = renderPack;
    }
}

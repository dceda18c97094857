package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.UUID;

/**
 * One item of a scheme's render items JSON: what to draw (renderType TEXT, MULTI_TEXT, IMAGE or
 * RECTANGLE), where, on which side, and from which card data field (dataField), fixed text (data)
 * or render image (renderResourceId). Colours are base64 RGB bytes; dataConditions limits the item
 * to cards whose data meets them.
 */
public class CardRenderItem {
    public String name;
    public int displayOrder;
    public String renderType;
    public String dataField;
    public String dataConditions;
    public String data;
    public UUID renderResourceId;
    public int x;
    public int y;
    public int width;
    public int height;
    public String colour;
    public String fillColour;
    public String font;
    public Integer fontSize;
    public String fontStyles;
    public String hAlign;
    public String vAlign;
    public String transparency;
    public Integer thickness;
    public boolean isFront;
    public boolean isBackground;
}

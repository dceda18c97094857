package rpl.android.cardrendertransform.models;

import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;

/**
 * Text to draw; Color is hex RGB, FontSize in points, "~" starts a new line.
 */
public class CardRenderTextItem
{
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String Text;
    public String Color;
    public String Font;
    public int FontSize;
    public boolean Bold;
    public boolean Italics;
    public EnumRenderItemHorizontalAlignment HAlign;
    public EnumRenderItemVerticalAlignment VAlign;
}

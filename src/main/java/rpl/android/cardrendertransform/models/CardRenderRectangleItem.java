package rpl.android.cardrendertransform.models;

/**
 * A rectangle to draw; colours are hex RGB.
 */
public class CardRenderRectangleItem
{
    public String FriendlyName;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public int DisplayOrder;
    public String Color;
    public String FillColour;
    public Integer Thickness;
}

package rpl.android.cardrendertransform.models;

/**
 * A rectangle to draw; colours are hex RGB.
 */
public class CardRenderRectangleItem
{
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String Color;
    public String FillColour;
    public Integer Thickness;
}

package rpl.android.cardrendertransform.models;

/**
 * An image to draw; Transparency is the decimal "R,G,B" colour made transparent.
 */
public class CardRenderImageItem
{
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public int DisplayOrder;
    public byte[] ImageData;
    public String Transparency;
    public boolean IsBackground;
}

package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

/**
 * An image to draw; Transparency is the hex colour made transparent.
 */
public class CardRenderImageItem {
    public String FriendlyName;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public int DisplayOrder;
    public byte[] ImageData;
    public String Transparency;
    public boolean IsBackground;
}

/*
 * The rendered bitmaps for the card's front and back.
 */
package rpl.android.smartcard.api.obj;

import android.graphics.Bitmap;

public class RenderCardTaskResult
{
    public Bitmap CardFront;
    public Bitmap CardBack;
}

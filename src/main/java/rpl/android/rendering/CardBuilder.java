/*
 * Renders a card bitmap from CardRenderData and post-processes photos. DrawCard decodes and scales
 * the background and copies it onto an ARGB_8888 canvas. It then paints image items in
 * DisplayOrder, then rectangles, then text items whose "~"-separated lines may be shrunk and
 * aligned to fit a box. Any exception during drawing is swallowed, and the scaled background, or
 * null, is returned instead. ApplyRounding separately masks a photo to a rounded rectangle, can
 * add a border and fills the corners with a background colour. Each of its helpers recycles the
 * bitmap it receives, so callers must use only the returned one.
 */
package rpl.android.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImageItem;
import rpl.android.cardrendertransform.models.CardRenderRectangleItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;

public class CardBuilder {

    /**
     * Returns the fully drawn result on success. A failure before bitmap is assigned returns null.
     * A later failure returns the plain scaled background without any items.
     */
    public static Bitmap DrawCard(Context context, CardRenderData cardRenderData) {

        Bitmap bitmap = null;

        try {
            // If the background bytes cannot be decoded, the scaling call fails and control goes
            // to the empty catch.
            Bitmap backgroundImage = ImageFromByteArray(cardRenderData.BackgroundImage.ImageData);
            bitmap = Bitmap.createScaledBitmap(backgroundImage, cardRenderData.BackgroundImage.Width, cardRenderData.BackgroundImage.Height, false);

            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            // Using the same rectangle for source and destination draws the background unscaled at
            // the origin of the new canvas.
            Rect bgRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, bgRect, bgRect, null);

            // Place the images on the card

            Collections.sort(cardRenderData.CardRenderImageItems, new Comparator<CardRenderImageItem>() {
                // Sorts ascending by DisplayOrder, so lower values are drawn first and covered by
                // higher ones. The caller's list is reordered in place.
                @Override
                public int compare(CardRenderImageItem imageItem1, CardRenderImageItem imageItem2) {
                    return imageItem1.DisplayOrder == imageItem2.DisplayOrder ? 0 : imageItem1.DisplayOrder < imageItem2.DisplayOrder ? -1 : 1;
                }
            });

            for(CardRenderImageItem cri : cardRenderData.CardRenderImageItems) {

                Bitmap imageItem = ImageFromByteArray(cri.ImageData);

                // Image data that cannot be decoded gives null and is skipped without drawing
                // anything.
                if(imageItem != null) {

                    // Rect takes left, top, right and bottom, so the size is added to the
                    // position. A null source rectangle stretches the whole image into this box.
                    Rect imageItemRect = new Rect(cri.X, cri.Y, cri.X + cri.Width, cri.Y + cri.Height);

                    // Apply the transparent colour.

                    if(!StringUtils.isEmpty(cri.Transparency)) {
                        // Transparency holds a comma-separated decimal colour such as "255,0,255".
                        // See MakeTransparent.
                        imageItem = MakeTransparent(imageItem, cri.Transparency);
                    }
                    canvas.drawBitmap(imageItem, null, imageItemRect, null);

                    // The decoded bitmap is no longer needed once drawn. When a transparent copy
                    // was made, the copy is the one recycled here.
                    imageItem.recycle();
                }
            }

            // Draw the rectangles

            for(CardRenderRectangleItem cri : cardRenderData.CardRenderRectangleItems) {

                int startX = cri.X;
                int startY = cri.Y;
                // endX and endY hold extents rather than end coordinates, because the Rect below
                // adds them to startX and startY.
                int endX = cri.Width;
                int endY = cri.Height;

                // A stroke is centred on its edge, so a rectangle at X 0 is shifted in by half the
                // thickness and narrowed by the full thickness. For example, Width 100 and
                // Thickness 4 give a rect from 2 to 98, and the stroke covers 0 to 100.
                if(cri.X == 0 && cri.Thickness != null) {
                    startX = cri.Thickness / 2;
                    endX = cri.Width - cri.Thickness;
                }

                if(cri.Y == 0 && cri.Thickness != null) {
                    startY = cri.Thickness / 2;
                    endY = cri.Height - cri.Thickness;
                }

                Paint rectanglePaint = new Paint();
                // Accepts the colour with or without a leading "#" and always adds exactly one. A
                // colour string that cannot be parsed throws, which ends drawing through the
                // catch.
                rectanglePaint.setColor(Color.parseColor("#" + cri.Color.replace("#", "")));

                if(cri.Thickness != null) {
                    rectanglePaint.setStrokeWidth(cri.Thickness);
                }

                // Only whether FillColour is non-null matters here. The paint colour set above is
                // used for the fill as well.
                if(cri.FillColour != null) {
                    rectanglePaint.setStyle(Paint.Style.FILL);
                } else {
                    rectanglePaint.setStyle(Paint.Style.STROKE);
                }

                Rect r = new Rect(startX, startY, startX + endX, startY + endY);
                canvas.drawRect(r, rectanglePaint);
            }

            // Place the text labels on the card.

            for(CardRenderTextItem cri : cardRenderData.CardRenderTextItems) {

                ArrayList<TextDisplayItem> textDisplayItems = new ArrayList<TextDisplayItem>();

                String text = cri.Text;
                // Each "~" starts a new line of text.
                String[] splittedText = text.split("~");

                Paint textPaint = new Paint();
                textPaint.setColor(Color.parseColor("#" + cri.Color.replace("#", "")));
                textPaint.setTypeface(GetFontStyle(cri));

                float textSize = Point2Pixel(context, cri.FontSize);
                textPaint.setTextSize(textSize);

                float startY = 0;
                float maxWidth = 0;
                float lineSpacing = 0;

                // Work out the padding for the text height.

                Rect bounds = new Rect();
                // The height of the digit "8" serves as the reference line height. The line pitch
                // is 1.3 times that, so a 20 px digit gives a 26 px pitch.
                textPaint.getTextBounds("8", 0, 1, bounds);
                int singleLineHeight = bounds.height();
                float lineSpace = singleLineHeight * 1.3f;

                for(String splitText : splittedText) {

                    // Measure at the raw font size

                    TextDisplayItem textDisplayItem = new TextDisplayItem();
                    textDisplayItem.DisplayText = splitText;

                    Rect txtBounds = new Rect();
                    textPaint.getTextBounds(textDisplayItem.DisplayText, 0, textDisplayItem.DisplayText.length(), txtBounds);

                    float textWidth = textPaint.measureText(textDisplayItem.DisplayText);
                    float textHeight = txtBounds.height();

                    textDisplayItem.Width = textWidth;
                    textDisplayItem.Height = textHeight;

                    if(textWidth > maxWidth) {
                        maxWidth = textWidth;
                    }

                    // Baselines step down one pitch per line, starting one pitch below Y. With 3
                    // lines and a 26 px pitch, the baselines are Y+26, Y+52 and Y+78, and
                    // lineSpacing ends at the total height of 78.
                    startY = lineSpace + startY;
                    lineSpacing = startY;

                    textDisplayItem.X = cri.X;
                    textDisplayItem.Y = cri.Y + startY;

                    textDisplayItems.add(textDisplayItem);
                }

                // If we are restricting text based on paddings and size, we may need to reduce the
                // size of the font.

                if(cri.Width > 0 && cri.Height > 0) {

                    // Holds true while the text does not fit, meaning the widest line exceeds
                    // Width or the stacked height exceeds Height.
                    boolean canFit = maxWidth > cri.Width || lineSpacing > cri.Height;

                    while(canFit) {

                        startY = 0;
                        maxWidth = 0;
                        lineSpacing = 0;

                        textSize = textPaint.getTextSize();

                        // Each pass shrinks the font by one pixel, then re-measures every line and
                        // recomputes the pitch and baselines.
                        textSize = textSize - 1.0f;
                        textPaint.setTextSize(textSize);

                        // Work out the padding for the text height.

                        bounds = new Rect();
                        textPaint.getTextBounds("8", 0, 1, bounds);
                        singleLineHeight = bounds.height();
                        lineSpace = singleLineHeight * 1.3f;

                        for (TextDisplayItem text2Display : textDisplayItems) {

                            Rect txtBounds = new Rect();
                            textPaint.getTextBounds(text2Display.DisplayText, 0, text2Display.DisplayText.length(), txtBounds);

                            float textWidth = textPaint.measureText(text2Display.DisplayText);
                            float textHeight = txtBounds.height();

                            text2Display.Width = textWidth;
                            text2Display.Height = textHeight;

                            if (textWidth > maxWidth) {
                                maxWidth = textWidth;
                            }

                            startY = lineSpace + startY;
                            lineSpacing = startY;

                            text2Display.X = cri.X;
                            text2Display.Y = cri.Y + startY;
                        }

                        canFit = maxWidth > cri.Width || lineSpacing > cri.Height;
                    }

                    // Alignment uses lineSpace and lineSpacing from the final font size.
                    startY = 0;

                    for(TextDisplayItem text2Display : textDisplayItems) {

                        if (cri.HAlign.equals(EnumRenderItemHorizontalAlignment.Middle)) {
                            float desiredHPosition = (cri.Width - text2Display.Width) / 2;
                            text2Display.X = cri.X + desiredHPosition;
                        } else if (cri.HAlign.equals(EnumRenderItemHorizontalAlignment.Left)) {
                            text2Display.X = cri.X;
                        } else if (cri.HAlign.equals(EnumRenderItemHorizontalAlignment.Right)) {
                            text2Display.X = cri.X + (cri.Width - text2Display.Width);
                        } else {
                            // Any other horizontal alignment falls back to left.
                            text2Display.X = cri.X;
                        }

                        startY = lineSpace + startY;

                        if (cri.VAlign.equals(EnumRenderItemVerticalAlignment.Middle)) {
                            // Centres the whole block. With Height 100 and lineSpacing 78, the
                            // offset is 11, so baselines fall at Y+37, Y+63 and Y+89.
                            float desiredVPosition = (cri.Height - lineSpacing) / 2;
                            text2Display.Y = cri.Y + desiredVPosition + startY;
                        } else if (cri.VAlign.equals(EnumRenderItemVerticalAlignment.Top)) {
                            text2Display.Y = cri.Y + startY;
                        } else if (cri.VAlign.equals(EnumRenderItemVerticalAlignment.Bottom)) {
                            // Shifts the block down so that the last baseline lands at Y+Height.
                            float desiredVPosition = cri.Height - lineSpacing;
                            text2Display.Y = cri.Y + desiredVPosition + startY;
                        } else {
                            text2Display.Y = cri.Y + startY;
                        }
                    }
                }

                // Draw the text

                for(TextDisplayItem text2Display : textDisplayItems) {

                    // Position on the card

                    canvas.drawText(text2Display.DisplayText, 0, text2Display.DisplayText.length(), text2Display.X, text2Display.Y, textPaint);
                }
            }

            // Reached only when every item was drawn without an exception.
            return result;

        } catch (Exception ex) {

        }

        return bitmap;
    }

    /**
     * Bold takes precedence over Italics, so an item with both set is drawn bold only. Font is
     * used as the family name.
     */
    private static Typeface GetFontStyle(CardRenderTextItem cri) {

        if(cri.Bold == true) {
            return Typeface.create(cri.Font, Typeface.BOLD);
        } else if(cri.Italics == true) {
            return Typeface.create(cri.Font, Typeface.ITALIC);
        } else {
            return Typeface.create(cri.Font, Typeface.NORMAL);
        }
    }

    /**
     * Decodes to a mutable ARGB_8888 bitmap. BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    private static Bitmap ImageFromByteArray(byte[] imageData) {

        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inMutable = true;
        bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bmpOptions);
    }

    /**
     * Converts points to pixels at a fixed 96 pixels per inch. The arithmetic is integer before
     * widening, so 12 pt gives 16 but 10 pt gives 13 instead of 13.33.
     */
    private static float Point2Pixel(Context context, int pointSize) {
        float pixels;
        context.getResources().getDisplayMetrics();

        pixels = pointSize * 96 / 72;

        return  pixels;
    }

    /**
     * Every pixel exactly equal to the opaque colour given as "r,g,b" becomes fully transparent,
     * and pixels with any other alpha never match. A mask that cannot be parsed, or one with fewer
     * than three parts, throws into the catch, and the input image is returned unchanged.
     */
    private static Bitmap MakeTransparent(Bitmap image, String mask) {
        try {
            Bitmap myBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

            List<String> maskColour = Arrays.asList(mask.split(","));
            List<Integer> integerColor = new ArrayList<Integer>();

            for(String s : maskColour) {
                integerColor.add(Integer.valueOf(s));
            }

            int colourValue = Color.rgb(integerColor.get(0), integerColor.get(1), integerColor.get(2));

            int[] allpixels = new int[image.getHeight() * image.getWidth()];

            image.getPixels(allpixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            for (int i = 0; i < allpixels.length; i++) {
                if (allpixels[i] == colourValue) {
                    allpixels[i] = 0;
                }
            }

            myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
            image = myBitmap;
        } catch (Exception ex) {
            // Nothing to do.
        }

        return image;
    }

    /**
     * With roundPhoto false, the input comes back untouched. Otherwise the steps run as mask, then
     * border, then background, so the background colour fills the transparent corners and the area
     * around the border. diameterInMM is passed unchanged as the corner radius.
     */
    public static Bitmap ApplyRounding(Bitmap photoResized, boolean roundPhoto, int diameterInMM, boolean addBorder, int borderColour, int borderThickness, int backgroundColour) {
        if(roundPhoto) {
            photoResized = getRoundedBitmap(photoResized, diameterInMM);

            if(addBorder) {
                photoResized = addBorderToRoundedBitmap(photoResized, diameterInMM, borderThickness, borderColour);
            }

            photoResized = applyBackgroundColour(photoResized, backgroundColour);
        }

        return photoResized;
    }

    /**
     * Get a images rounded corners.
     * @param srcBitmap Source photo.
     * @param roundPixelSize Round pixel size.
     * @return Rounded corners photo.
     */
    private static Bitmap getRoundedBitmap(Bitmap srcBitmap, int roundPixelSize) {
        // An opaque rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels
        // only where that mask has alpha, which leaves the corners transparent.
        Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint(); // 只能是实心的
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(srcBitmap, 0, 0, paint);
        srcBitmap.recycle();

        return dstBitmap;
    }

    /**
     * Fills the whole area with the colour and draws the image over it, so transparent pixels take
     * the colour. The input is recycled.
     */
    private static Bitmap applyBackgroundColour(Bitmap image, int colour) {

        Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
        canvas.drawRect(rect, paint);
        canvas.drawBitmap(image, 0, 0, null);
        image.recycle();

        return outputBitmap;
    }

    private static Bitmap addBorderToRoundedBitmap(Bitmap image, int roundPixelSize, int borderWidth, int colour) {
        // Doubling the width grows the canvas by the given thickness on each side. The stroke is
        // centred on a rect inset by that thickness, so with thickness 5 and a 100 px image the
        // canvas is 110 px, and the stroke covers 0 to 10 and 100 to 110.
        borderWidth = borderWidth * 2;

        Bitmap withBorder =  Bitmap.createBitmap(image.getWidth() + borderWidth, image.getHeight() + borderWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(withBorder);

        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setAntiAlias(true);

        Rect rect = new Rect(borderWidth / 2, borderWidth / 2, withBorder.getWidth() - (borderWidth / 2), withBorder.getHeight() - (borderWidth / 2));
        RectF rectF = new RectF(rect);

        canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);
        // The image is drawn after the border and covers the stroke's inner half, except where its
        // rounded corners are transparent.
        canvas.drawBitmap(image, borderWidth / 2, borderWidth / 2, null);

        image.recycle();

        return withBorder;
    }

    /**
     * Holds one "~"-separated line. X and Y are its baseline start point, and Width comes from
     * measureText.
     */
    private static class TextDisplayItem {
        float X;
        float Y;
        float Width;
        float Height;
        String DisplayText;
    }
}

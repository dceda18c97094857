/*
 * Renders a card face into a new ARGB bitmap, and post-processes finished bitmaps with rounded
 * corners, a border and a backing colour. DrawCard decodes and scales the background, then paints
 * image items, rectangle items and text items in that fixed order, so text lies over rectangles
 * and rectangles lie over images. The image and rectangle lists are sorted in place by display
 * order through CardItemComparator, which calls back into the public compare methods here.
 * applyRounding chains the private rounding, border and background helpers, and each helper
 * recycles the bitmap it receives.
 */
package uk.co.ixtetix.android.smartcard.sdk.render;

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
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemHorizontalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemVerticalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderTextItem;

public class CardBuilder {

    /**
     * Returns a bitmap the size of the scaled background. The caller's image and rectangle lists
     * are left sorted by display order afterwards, while text items are drawn in their list order.
     */
    public static Bitmap DrawCard(Context context, CardRenderData cardRenderData) {
        
        // First, get the rendering stuff from the background image
        Bitmap bgBmp = CardBuilder.ImageFromByteArray(cardRenderData.BackgroundImage.ImageData);
        // Scaling uses the declared background size, so the output dimensions come from the render
        // data, not from the encoded image. Filtering is off, so pixels are resized without
        // smoothing.
        bgBmp = Bitmap.createScaledBitmap(bgBmp, cardRenderData.BackgroundImage.Width, cardRenderData.BackgroundImage.Height, false);
        
        // Create the result bitmap at the size of the background and draw the background onto it
        Bitmap bmOverlay = Bitmap.createBitmap(bgBmp.getWidth(), bgBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        // The source and destination rectangles are identical, so the background is copied 1:1
        // into the top-left of the result.
        canvas.drawBitmap(bgBmp, new android.graphics.Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight()), new android.graphics.Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight()), null);
        
        // Loop through and draw everything in the correct order
        Collections.sort(cardRenderData.CardRenderImageItems, CardItemComparator.imageOrder);
        // Items with equal display orders keep their list order because Collections.sort is
        // stable. An item with a higher order is drawn later, so it appears on top.
        for(CardRenderImageItem imgItem : cardRenderData.CardRenderImageItems) {
            // Get the image data
            Bitmap currentBitmap = CardBuilder.ImageFromByteArray(imgItem.ImageData);
            // When BitmapFactory cannot decode the data it yields null, and that item is skipped
            // rather than drawn.
            if(currentBitmap != null) {
                // The image is stretched to fill this box whatever its decoded size.
                Rect rect = new Rect(imgItem.X, imgItem.Y, imgItem.X + imgItem.Width, imgItem.Y + imgItem.Height);
                // Apply transparency if required
                if(!StringUtils.isBlank(imgItem.Transparency)) {
                    currentBitmap = CardBuilder.MakeTransparent(currentBitmap, imgItem.Transparency);
                }
                canvas.drawBitmap(currentBitmap, null, rect, null);
                // Recycling right after drawing frees each item's pixels before the next item is
                // decoded. The canvas keeps what was already drawn.
                currentBitmap.recycle();
            }
        }
        
        Collections.sort(cardRenderData.CardRenderRectangleItems, CardItemComparator.rectangleOrder);
        for(CardRenderRectangleItem rectItem : cardRenderData.CardRenderRectangleItems) {
            
            int x = rectItem.X;
            int y = rectItem.Y;
            int width = rectItem.Width;
            int height = rectItem.Height;
            
            // A stroke is centred on the rectangle's edge. A rectangle touching the left edge is
            // therefore moved in by half the thickness and narrowed by the full thickness. For
            // example, thickness 4 and width 100 give x 2 and width 96, so the stroke covers 0 to
            // 100.
            if(x == 0 && rectItem.Thickness != null) {
                x = rectItem.Thickness / 2;
                width = rectItem.Width - rectItem.Thickness;
            }
            
            // The same adjustment applies to a rectangle touching the top edge.
            if(y == 0 && rectItem.Thickness != null) {
                y = rectItem.Thickness / 2;
                height = rectItem.Height - rectItem.Thickness;
            }
            
            Paint paint = new Paint();
            // Any leading hash is stripped and one is re-added, so both "FF0000" and "#FF0000"
            // parse to the same colour.
            paint.setColor(Color.parseColor("#" + rectItem.Color.replace("#", "")));
            
            if(rectItem.Thickness != null) {
                paint.setStrokeWidth(rectItem.Thickness);
            }
            
            // Only whether FillColour is present matters here: the rectangle is then filled with
            // Color. Otherwise only its outline is stroked.
            if (rectItem.FillColour != null) {
                paint.setStyle(Paint.Style.FILL);
            }
            else {
                paint.setStyle(Paint.Style.STROKE);
            }
            
            canvas.drawRect(new Rect(x, y, x + width, y + height), paint);            
        }
        
        for (CardRenderTextItem txtItem : cardRenderData.CardRenderTextItems) {
            ArrayList<TextDisplayItem> textLines = new ArrayList<TextDisplayItem>();
            
            // A tilde marks a line break, and each piece becomes one drawn line.
            String[] lines = txtItem.Text.split("~");
            
            // Paint used to measure the text, shrink the font if required and draw the text
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#" + txtItem.Color.replace("#", "")));
            paint.setTypeface(CardBuilder.GetFontStyle(txtItem));
            // Point2Pixel converts the point size to pixels, for example 12pt to 16px.
            paint.setTextSize(Point2Pixel(context, txtItem.FontSize));
            Rect boundsTest = new Rect();
            paint.getTextBounds("8", 0, 1, boundsTest);
            // The line pitch is 1.3 times the height of the digit 8, measured once per text size
            // so every line uses the same spacing. For example, an 8 that is 20px tall gives 26px
            // per line.
            float lineSpacing = boundsTest.height() * 1.3f;

            float y_offset = 0;
            float maxItemWidth = 0;
            float currentHeight = 0;
            
            for(String line : lines){
                TextDisplayItem tdi = new TextDisplayItem();
                tdi.DisplayText = line;
                Rect bounds = new Rect();
                // getTextBounds gives the inked height, while measureText gives the advance width
                // used for fitting and alignment.
                paint.getTextBounds(tdi.DisplayText, 0, tdi.DisplayText.length(), bounds);
                tdi.Width = paint.measureText(tdi.DisplayText);
                tdi.Height = bounds.height();
                
                if (tdi.Width > maxItemWidth) {
                    maxItemWidth = tdi.Width;
                }
                
                // currentHeight grows before the line is placed. The first baseline is therefore
                // one pitch below Y, and currentHeight ends as the number of lines times the
                // pitch.
                currentHeight += lineSpacing;
                
                tdi.X = txtItem.X;
                tdi.Y = txtItem.Y + currentHeight;
                
                textLines.add(tdi);
            }
        
            // Fitting and alignment happen only when the item has a positive box. Otherwise the
            // lines stay left-aligned at X, with baselines stacked down from Y.
            if(txtItem.Width > 0 && txtItem.Height > 0) {
                // Shrinks the text one pixel at a time, re-measuring the pitch and every line each
                // time. It stops when the widest line fits the width and the number of lines times
                // the pitch fits the height.
                while(maxItemWidth > txtItem.Width || currentHeight > txtItem.Height) {
                    paint.setTextSize(paint.getTextSize() - 1.0f);
                    paint.getTextBounds("8", 0, 1, boundsTest);
                    lineSpacing = boundsTest.height() * 1.3f;
                    
                    maxItemWidth = 0;
                    currentHeight = 0;
                    
                    for(TextDisplayItem tdi : textLines) {
                        Rect bounds = new Rect();
                        paint.getTextBounds(tdi.DisplayText, 0, tdi.DisplayText.length(), bounds);
                        tdi.Width = paint.measureText(tdi.DisplayText);
                        tdi.Height = bounds.height();
                        
                        if (tdi.Width > maxItemWidth) {
                            maxItemWidth = tdi.Width;
                        }
                        
                        currentHeight += lineSpacing;                
                        
                        tdi.X = txtItem.X;
                        tdi.Y = txtItem.Y + currentHeight;
                    }
                }
                
             // Now set the final positions of all the items
                for(TextDisplayItem tdi : textLines) {
                    // Assign x positions
                    if (txtItem.HAlign.equals(EnumRenderItemHorizontalAlignment.Middle)) { 
                        // Middle splits the leftover width evenly. For example, a box width of 200
                        // and a line width of 120 give X + 40.
                        tdi.X = txtItem.X + ((txtItem.Width - tdi.Width) / 2); 
                    } else if (txtItem.HAlign.equals(EnumRenderItemHorizontalAlignment.Right)) {
                        // Right alignment puts the end of the line on the box's right edge.
                        tdi.X = txtItem.X + (txtItem.Width - tdi.Width); 
                    } else { 
                        tdi.X = txtItem.X; 
                    }
    
                    // y_offset rises by one pitch per line, so the nth line's baseline sits n
                    // pitches below the top of the text block.
                    y_offset += lineSpacing;
                    // Assign Y positions
                    if (txtItem.VAlign.equals(EnumRenderItemVerticalAlignment.Middle)) { 
                        // Centring splits the spare height. For example, box height 100 and two
                        // lines at pitch 26 (a block of 52) give baselines at Y + 24 + 26 and Y +
                        // 24 + 52.
                        tdi.Y = txtItem.Y + ((txtItem.Height - currentHeight) / 2) + y_offset; 
                    } else if (txtItem.VAlign.equals(EnumRenderItemVerticalAlignment.Bottom)) { 
                        tdi.Y = txtItem.Y + (txtItem.Height - currentHeight) + y_offset; 
                    } else { 
                        tdi.Y = txtItem.Y + y_offset; 
                    }
                }
            }
            
            // Now lets write out all the text lines to the bitmap
            for(TextDisplayItem tdi : textLines) {
                // Y is the text baseline. Every line is drawn at the paint's final, possibly
                // shrunken, size.
                canvas.drawText(tdi.DisplayText, 0, tdi.DisplayText.length(), tdi.X, tdi.Y, paint);
            }
        }
        
        return bmOverlay;
    }
    
    /**
     * Bold is checked first, so an item marked both bold and italic is drawn bold only. Underlined
     * items and plain items both get a NORMAL typeface.
     */
    private static Typeface GetFontStyle(CardRenderTextItem textItem) {
        Typeface f;
        if(textItem.Bold) {
            f = Typeface.create(textItem.Font, Typeface.BOLD);
        }
        else if(textItem.Italics) {
            f = Typeface.create(textItem.Font, Typeface.ITALIC);
        }
        else if(textItem.Underlined) {
            f = Typeface.create(textItem.Font, Typeface.NORMAL);
        }
        else {
            f = Typeface.create(textItem.Font, Typeface.NORMAL);
        }
        
        return f;
    }
    
    /**
     * Decodes into a mutable ARGB_8888 bitmap. Returns null when the bytes are not a decodable
     * image.
     */
    private static Bitmap ImageFromByteArray(byte[] imageData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        return img;
    }
    
    /**
     * Returns a new bitmap in which each pixel exactly equal to the given colour is fully
     * transparent, and all other pixels are copied unchanged. On any exception the input bitmap is
     * returned instead.
     */
    private static Bitmap MakeTransparent(Bitmap inputBitmat, String hexColour) {
        
        try {
            // Create a new bitmap of the same size for the result
            Bitmap mutableBitmap = Bitmap.createBitmap(inputBitmat.getWidth(), inputBitmat.getHeight(), Bitmap.Config.ARGB_8888);        
                    
            // First convert to RGB values
            ArrayList<String> arrhex = new ArrayList<String>();
            // hexColour is read as six hex digits with no hash, two per channel in red, green,
            // blue order. A shorter or non-hex string throws, which leads to the input being
            // returned.
            arrhex.add(Integer.toString(Integer.parseInt(hexColour.substring(0, 2), 16)));
            arrhex.add(Integer.toString(Integer.parseInt(hexColour.substring(2, 4), 16)));
            arrhex.add(Integer.toString(Integer.parseInt(hexColour.substring(4,6), 16)));
            
            ArrayList<Integer> arrNum = new ArrayList<Integer>();
            for(String h : arrhex) {
                arrNum.add(Integer.valueOf(h));
            }
            
            // Get the actual int value of this colour
            int transparentColourPixel = Color.rgb(arrNum.get(0), arrNum.get(1), arrNum.get(2));
    
            final int bitmapSize = inputBitmat.getHeight() * inputBitmat.getWidth();
            final int[] pixels = new int[bitmapSize];
            // Pixels are read row by row with a stride equal to the width, so index j is row j /
            // width, column j % width.
            inputBitmat.getPixels(pixels, 0, inputBitmat.getWidth(), 0, 0, inputBitmat.getWidth(), inputBitmat.getHeight());
            for(int j = 0; j < bitmapSize; j++) {
                if(pixels[j] == transparentColourPixel) {
                    pixels[j] = Color.TRANSPARENT;
                }
            }
            mutableBitmap.setPixels(pixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
            return mutableBitmap;
        }
        catch(Exception ex) {
            // Do nothing if there is a problem, means that the image will have no transparent areas
            return inputBitmat;
        }
    }
    
    /**
     * Assumes 96 pixels per inch: 12pt gives 12 × 96 / 72 = 16. The arithmetic is on ints, so any
     * fraction is dropped before the result becomes a float; for example, 10pt gives 13.
     */
    private static float Point2Pixel(Context context, int fontSize) {
        context.getResources().getDisplayMetrics();
        // Convert points to pixels at 96 pixels per inch
        float mTextSize = (fontSize * 96) / 72;
        return mTextSize;
    }

    /**
     * Holds one drawn line: its text, its measured width and height, and the baseline position
     * chosen for it.
     */
    private static class TextDisplayItem {
        float Width;
        float Height;
        String DisplayText;
        float X;
        float Y;        
    }
    
    /**
     * Returns a bitmap that is larger by twice borderWidth in each dimension, with the input
     * placed inside a rounded stroked border. The input bitmap is recycled.
     */
    private static Bitmap addBorderToRoundedBitmap(Bitmap bitmap, int cornerRadius, int borderWidth, int borderColour) {

        // Make room and calculate proportions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        int newWidth = width + borderWidth * 2;
        int newHeight = height + borderWidth * 2;

        // Create a mutable bitmap
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        paint.setColor(borderColour);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on a rectangle inset by borderWidth, so doubling its width lets it
        // reach the outer edge and also extend borderWidth under the image. For example,
        // borderWidth 5 on a 100x80 image gives 110x90, with the stroke covering 0 to 10 on the
        // left. The image drawn afterwards covers that inner half, except where the image is
        // transparent.
        paint.setStrokeWidth(borderWidth * 2);
        paint.setAntiAlias(true);

        Rect outerRect = new Rect(borderWidth, borderWidth, newWidth - borderWidth, newHeight - borderWidth);
        RectF outerRectF = new RectF(outerRect);
        canvas.drawRoundRect(outerRectF, (float)cornerRadius, (float)cornerRadius, paint);

        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        bitmap.recycle();
        return result;
    }

    private static Bitmap applyBackgroundColour(Bitmap bitmap, int backgroundColour) {

        // Make room and calculate proportions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Create a mutable bitmap
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColour);
        canvas.drawRect(new Rect(0, 0, width, height), paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return result;
    }

    /**
     * Runs rounding, then the optional border, then the background colour. The background comes
     * last so that it fills both the cut corners and the border's corners. The bitmap passed in is
     * recycled, so the caller must use only the returned one.
     */
    public static Bitmap applyRounding(Bitmap bitmap, int cornerRadius, int backgroundColour, CardRenderRoundingBorder roundingBorder) {
        
        Bitmap result = getRoundedBitmap(bitmap, cornerRadius);

        if (roundingBorder != null) {
            result = addBorderToRoundedBitmap(result, cornerRadius, roundingBorder.borderWidth, roundingBorder.borderColour);
        }
        
        result = applyBackgroundColour(result, backgroundColour);
        
        return result;
    }
    
    private static Bitmap getRoundedBitmap(Bitmap bitmap, int cornerRadius) {

        // Make room and calculate proportions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Create a mutable bitmap
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect outerRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF outerRectF = new RectF(outerRect);
        canvas.drawRoundRect(outerRectF, (float)cornerRadius, (float)cornerRadius, paint);
        // SRC_IN keeps the bitmap's pixels only where the opaque rounded rectangle was drawn,
        // which leaves the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        bitmap.recycle();
        
        return result;
    }
    
    private static int compareImageDisplayOrder(CardRenderImageItem left, CardRenderImageItem right) {
        // Returns -1, 0 or 1, so lower display orders sort first.
        return left.DisplayOrder == right.DisplayOrder ? 0 : left.DisplayOrder < right.DisplayOrder ? -1 : 1;
    }
    
    private static int compareRectangleDisplayOrder(CardRenderRectangleItem left, CardRenderRectangleItem right) {
        return left.DisplayOrder == right.DisplayOrder ? 0 : left.DisplayOrder < right.DisplayOrder ? -1 : 1;
    }

    /**
     * Public entry point used by CardItemComparator, because the display-order comparisons are
     * private.
     */
    public static int compareImageItems(CardRenderImageItem one, CardRenderImageItem two) {	
    	return compareImageDisplayOrder(one, two);
    }
    
    public static int compareRectangleItems(CardRenderRectangleItem one, CardRenderRectangleItem two) {
    	return compareRectangleDisplayOrder(one, two);
    }
}

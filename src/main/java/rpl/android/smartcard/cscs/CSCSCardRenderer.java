/*
 * Renders the front and back of a card as Android bitmaps from a QuaveRiaData record, and can
 * stamp an expiry overlay on either side. Each renderer decodes a mutable background drawable,
 * wraps it in a Canvas, and draws text, boxes, the photo and grayscale logos onto it. The back's
 * drawable is chosen by print date and the front's by Colour. Every position and text size is a
 * percentage of the bitmap's width or height, turned into pixels by getPix, so the layout follows
 * whatever size the drawable decodes to. The Expired variants call the plain renderers first and,
 * once the supplied time is past one month after the parsed expiry, pass the result to
 * drawMessage, which marks a copy. Paints and canvases are created on every call, so no state is
 * kept between calls.
 */
package rpl.android.smartcard.cscs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import rpl.android.util.DateHelpers;

/**
 * Only static methods. BitmapFactory.Options.inMutable, used by both renderers, first appeared at
 * the API level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CSCSCardRenderer {
    /**
     * Converts a percentage into pixels as source / 100 * value. For example, value 5.125 with a
     * width of 1000 gives 10 * 5.125 = 51.25. The float cast makes the division floating point;
     * integer division would give 0 for any source under 100 and truncate larger ones.
     */
    private static float getPix(float value, int source) {
        return (source / (float)100) * value;
    }

    /**
     * Draws the back of the card straight onto its decoded background and returns that same
     * bitmap. It draws the footer, the registration number, the health and safety statement and
     * one line per qualification, then an optional notice box or partner logo selected by LogoID.
     */
    public static Bitmap getCardBack(Context context, QuaveRiaData cardData) {
        float y;
        int width;
        int height;
        Canvas canvas;
        Bitmap background;
        Paint description;
        Paint description_content;
        Paint description_settings;
        Paint description_body;
        Paint description_primary_heading;
        Paint description_primary_body;
        Paint description_time_and_temp;
        Paint description_secondary_heading;
        Paint description_secondary_body_red;
        Paint description_provisional;
        BitmapFactory.Options bmpFactoryOptions;

        bmpFactoryOptions = new BitmapFactory.Options();
        // Without a mutable bitmap, Canvas.setBitmap and the grayscale conversion of logos would
        // throw, because Android canvases cannot draw into immutable bitmaps.
        bmpFactoryOptions.inMutable=true;

        // The print date ticks are compared against two fixed cutoffs here to pick the footer and
        // background. They are reused in cases 13 and 16 below to pick logo and layout variants.
        long printDateTicks = DateHelpers.parseDateTicks(cardData.PrintDate, "dd-MMM-yyyy");
        long is2013 = DateHelpers.parseDateTicks("21-JUL-2013", "dd-MMM-yyyy");
        long is2015 = DateHelpers.parseDateTicks("30-JUN-2015", "dd-MMM-yyyy");
        String footer;
        // A date strictly between the cutoffs selects the middle artwork, and a date after the
        // second cutoff selects the newest. Anything else, including a date equal to either
        // cutoff, falls through to the oldest artwork and footer.
        if (printDateTicks > is2013 && printDateTicks < is2015) {
            footer = "Tel: 0344 994 4777 www.cscs.uk.com";
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.back2013, bmpFactoryOptions);
        } else if (printDateTicks > is2015) {
            footer = "Tel: 0344 994 4777 www.cscs.uk.com";
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.back2015, bmpFactoryOptions);
        } else {
            footer = "Tel: 0844 576 8777 www.cscs.uk.com";
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.back, bmpFactoryOptions);
        }
        // The canvas draws into the decoded background itself, so the returned bitmap carries
        // every later drawing.
        canvas = new Canvas();
        canvas.setBitmap(background);

        // These are the decoded pixel dimensions, which can vary with screen density. That is why
        // every coordinate below goes through getPix rather than fixed pixels.
        width = canvas.getWidth();
        height = canvas.getHeight();

        description = new Paint();
        // The only stroke-style paint here. It outlines the notice boxes in cases 1, 2 and 16
        // without filling over their text.
        description.setStyle(Paint.Style.STROKE);
        description.setColor(Color.BLACK);
        description.setStrokeWidth((float) 3);

        description_secondary_body_red = new Paint();
        description_secondary_body_red.setColor(Color.BLACK);
        description_secondary_body_red.setTypeface(Typeface.DEFAULT_BOLD);

        description_provisional = new Paint();
        description_provisional.setColor(Color.BLACK);
        description_provisional.setTypeface(Typeface.DEFAULT_BOLD);

        description_body = new Paint();
        description_body.setColor(Color.BLACK);
        description_body.setTypeface(Typeface.DEFAULT_BOLD);

        description_primary_heading = new Paint();
        description_primary_heading.setColor(Color.BLACK);

        description_primary_body = new Paint();
        description_primary_body.setColor(Color.BLACK);

        description_time_and_temp = new Paint();
        description_time_and_temp.setColor(Color.BLACK);
        description_time_and_temp.setTypeface(Typeface.DEFAULT_BOLD);

        description_content = new Paint();
        description_content.setColor(Color.BLACK);
        description_content.setTypeface(Typeface.DEFAULT_BOLD);

        description_settings = new Paint();
        description_settings.setColor(Color.BLACK);

        description_secondary_heading = new Paint();
        description_secondary_heading.setColor(Color.BLACK);
        description_secondary_heading.setTypeface(Typeface.DEFAULT_BOLD);

        // Text Sizes
        description_body.setTextSize(getPix((float) 5.125, width));
        // All text sizes scale with width. For example, with a bitmap 1000 px wide the settings
        // text is 22.77 px and the secondary heading 28.98 px.
        description_primary_heading.setTextSize(getPix((float) 3.105, width));
        description_primary_body.setTextSize(getPix((float) 4.14, width));
        description_time_and_temp.setTextSize(getPix((float) 4.554, width));
        description_content.setTextSize(getPix((float) 6.211, width));
        description_settings.setTextSize(getPix((float) 2.277, width));
        description_secondary_heading.setTextSize(getPix((float) 2.898, width));
        description_secondary_body_red.setTextSize(getPix((float) 2, width));
        description_provisional.setTextSize(getPix((float) 2, width));
        // With centre alignment, the x passed to drawText for provisional text is the centre of
        // each line, not its left edge.
        description_provisional.setTextAlign(Paint.Align.CENTER);

        // Strings
        String cardRegNo;
        cardRegNo = "Registration No: " + cardData.CSCSRegNo;

        // The footer chosen above sits near the top of the card, at 7.371% of the height.
        canvas.drawText(footer, getPix((float) 25.897, width), getPix((float) 7.371, height), description_secondary_heading);

        // The fixed statement occupies two lines near the bottom edge, at about 93% and 96% of the
        // height.
        canvas.drawText("The cardholder has met the Health and Safety awareness", getPix((float) 2.073, width), getPix((float) 92.948, height), description_settings);
        canvas.drawText("requirements as laid out in the CSCS Scheme Booklet", getPix((float) 2.073, width), getPix((float) 96.153, height), description_settings);

        canvas.drawText(cardRegNo, getPix((float) 33.126, width), getPix((float) 13.782, height), description_secondary_heading);

        // Qualifications start at 27.038% of the height and each one steps down 4.14% of the
        // height. With a height of 600, the first baseline is about 162.2 and each next line is
        // about 24.8 px lower. Nothing caps how many are drawn.
        y = getPix((float) 27.038, height);

        // An empty list draws nothing and leaves y unused.
        for (int i = 0; i < cardData.Qualifications.size(); i++) {
            canvas.drawText(cardData.Qualifications.get(i), getPix((float) 3.105, width), y, description_secondary_heading);
            String result = cardData.Qualifications.get(i);

            y+= getPix((float) 4.14, height);
        }
        // A null or empty LogoID skips the whole section. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException. Numbers outside 1 to 16 match no case and
        // add nothing.
        if (cardData.LogoID != null && !cardData.LogoID.isEmpty()) {
            switch (Integer.parseInt(cardData.LogoID)) {
                case 1:
                    RectF border;
                    // Switch cases share one block scope in Java, so border, declared here, is
                    // reassigned in cases 2 and 16 rather than redeclared.
                    border = new RectF(getPix((float) 2.073, width), getPix((float) 60, height), getPix((float) 78, width), getPix((float) 78, height));

                    canvas.drawText("Employers & Site Managers remain responsible under the Heath &", getPix((float) 2.873, width), getPix((float) 65, height), description_secondary_body_red);
                    canvas.drawText("Safety at Work Act for ensuring that all holders of this card receive", getPix((float) 2.873, width), getPix((float) 70, height), description_secondary_body_red);
                    canvas.drawText("site induction and are accompanied as appropriate.", getPix((float) 2.873, width), getPix((float) 75, height), description_secondary_body_red);
                    // The rectangle is stroked after the three text lines. Because the paint is
                    // STROKE, the text inside stays visible.
                    canvas.drawRect(border, description);
                    break;
                case 2:
                    border = new RectF(getPix((float) 2.073, width), getPix((float) 60, height), getPix((float) 78, width), getPix((float) 78, height));

                    canvas.drawText("This card should be accompanied by a valid training card by a", getPix((float) 2.873, width), getPix((float) 65, height), description_secondary_body_red);
                    canvas.drawText("UKATA registered training provider as confirmation of compliance", getPix((float) 2.873, width), getPix((float) 70, height), description_secondary_body_red);
                    canvas.drawText("with the Control of Asbestos Regulations 2006.", getPix((float) 2.873, width), getPix((float) 75, height), description_secondary_body_red);
                    canvas.drawRect(border, description);
                    break;
                case 3:
                    // These locals are declared once in case 3 and reused by each later logo case
                    // through the shared switch scope.
                    Rect outBitmapRect;
                    Rect inRect;
                    Bitmap logo;
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    // Logos are decoded with the same mutable options because
                    // ConvertBitmapToGrayScale draws into the bitmap it receives.
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo3, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    // The source rect spans the whole logo and the destination rect is fixed by
                    // percentages. drawBitmap therefore stretches the logo to fill it, without
                    // keeping its aspect ratio.
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 41.407, width), (int) getPix((float) 57.692, height), (int) getPix((float) 51.759, width), (int) getPix((float) 86.538, height));

                    // This paint carries no colour filter, so the logo appears as converted to
                    // gray above.
                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                // Cases 4 to 15 repeat the case 3 steps and differ only in the drawable and the
                // destination rectangle.
                case 4:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo4, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 64.102, height), (int) getPix((float) 43.478, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 5:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo5, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 41.407, width), (int) getPix((float) 57.692, height), (int) getPix((float) 51.759, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 6:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo6, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 70.512, height), (int) getPix((float) 51.759, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 7:
                    // Casting to int truncates the fractional pixel before drawText widens it back
                    // to float, so this caption can sit up to one pixel left of, or above, the
                    // same caption in other cases.
                    canvas.drawText("Issued in partnership with", (int) getPix((float) 2.073, width), (int) getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo7_2015, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 57.692, height), (int) getPix((float) 51.759, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 8:
                    canvas.drawText("Issued in partnership with", (int) getPix((float) 2.073, width), (int) getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo8, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 57.692, height), (int)getPix((float) 54.865, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 9:
                    canvas.drawText("Issued in partnership with", (int) getPix((float) 2.073, width), (int) getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo9, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 57.692, height), (int) getPix((float) 52.795, width), (int) getPix((float) 88.141, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break; case 10:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo10, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 38.302, width), (int) getPix((float) 57.692, height), (int) getPix((float) 52.795, width), (int) getPix((float) 88.141, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break; case 11:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo11, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 35.055, width), (int) getPix((float) 73.717, height), (int) getPix((float) 60.041, width), (int) getPix((float) 88.141, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break; case 12:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo12, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 35.055, width), (int) getPix((float) 67.307, height), (int) getPix((float) 60.041, width), (int) getPix((float) 88.141, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break;
                case 13:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);
                    // Case 13 picks the logo variant by the same print date cutoff used for the
                    // background. Only the right edge of the destination differs, 54.041% against
                    // 62.041% of the width.
                    if (printDateTicks > is2015) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo13_2015, bmpFactoryOptions);
                        logo = ConvertBitmapToGrayScale(logo);

                        inRect = new Rect();
                        inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                        outBitmapRect = new Rect();
                        outBitmapRect.set((int) getPix((float) 34.055, width), (int) getPix((float) 73.307, height), (int) getPix((float) 54.041, width), (int) getPix((float) 88.141, height));
                    } else {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo13, bmpFactoryOptions);
                        logo = ConvertBitmapToGrayScale(logo);

                        inRect = new Rect();
                        inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                        outBitmapRect = new Rect();
                        outBitmapRect.set((int) getPix((float) 34.055, width), (int) getPix((float) 73.307, height), (int) getPix((float) 62.041, width), (int) getPix((float) 88.141, height));
                    }
                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break; case 14:
                    canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo14, bmpFactoryOptions);
                    logo = ConvertBitmapToGrayScale(logo);

                    inRect = new Rect();
                    inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                    outBitmapRect = new Rect();
                    outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 57.692, height), (int) getPix((float) 51.759, width), (int) getPix((float) 86.538, height));

                    canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                    break; case 15:
                        canvas.drawText("Issued in partnership with", getPix((float) 2.073, width), getPix((float) 86.538, height), description_settings);

                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo15, bmpFactoryOptions);
                        logo = ConvertBitmapToGrayScale(logo);

                        inRect = new Rect();
                        inRect.set(0, 0, logo.getWidth(), logo.getHeight());

                        outBitmapRect = new Rect();
                        outBitmapRect.set((int) getPix((float) 33.126, width), (int) getPix((float) 65.692, height), (int) getPix((float) 52.000, width), (int) getPix((float) 86.538, height));

                        canvas.drawBitmap(logo, inRect, outBitmapRect, description_secondary_heading);
                        break;
                case 16:
                    // Before the second cutoff, three lines are centred at 40% of the width inside
                    // the narrower box used by cases 1 and 2. Otherwise the box widens to 2%
                    // through 98% and four lines are centred at 50%. A print date equal to the
                    // cutoff takes the second layout.
                    if (printDateTicks < is2015) {
                        border = new RectF(getPix((float) 2.073, width), getPix((float) 60, height), getPix((float) 78, width), getPix((float) 78, height));

                        canvas.drawText("Provisional cards are valid for 6 months and are non-renewable. Provisional", getPix((float) 40, width), getPix((float) 65, height), description_provisional);
                        canvas.drawText("cardholders must achieve or be registered for a qualification recognised by", getPix((float) 40, width), getPix((float) 70, height), description_provisional);
                        canvas.drawText("CSCS before the expiry date printed on the front of this card", getPix((float) 40, width), getPix((float) 75, height), description_provisional);
                        canvas.drawRect(border, description);
                    } else {
                        border = new RectF(getPix((float) 2, width), getPix((float) 55, height), getPix((float) 98, width), getPix((float) 77, height));

                        canvas.drawText("Provisional cards are valid for 6 months and are non-renewable", getPix((float) 50, width), getPix((float) 60, height), description_provisional);
                        canvas.drawText("Provisional cardholders must achieve or be registered for a", getPix((float) 50, width), getPix((float) 65, height), description_provisional);
                        canvas.drawText("qualification recognised by CSCS before the expiry date printed", getPix((float) 50, width), getPix((float) 70, height), description_provisional);
                        canvas.drawText("on the front of this card", getPix((float) 50, width), getPix((float) 75, height), description_provisional);
                        canvas.drawRect(border, description);
                    }
                    break;
            }
        }

        // The caller receives the bitmap decoded at the top of this method, not a copy.
        return background;
    }
    /**
     * Draws the front of the card. Colour chooses the background drawable and the accent colours.
     * The method then draws the photo, name, registration number, the Top and Bottom headings
     * (shrunk to fit), an optional foil badge and the expiry text.
     */
    public static Bitmap getCardFront(Context context, QuaveRiaData cardData) {
        int width;
        int height;
        BitmapFactory.Options bmpFactoryOptions;
        Paint description;
        Paint description_dark;
        Paint description_card_number;
        Paint description_secondary_warning_heading;
        Paint description_secondary_warning_content;
        Paint description_logo;
        Paint description_logo_body;
        Paint description_primary_warning_heading;
        Paint description_primary_warning_content;
        Paint description_body;
        Paint description_body_board;
        Bitmap background;
        Canvas canvas;

        bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inMutable = true;
        canvas = new Canvas();

        // String concatenation turns any null part into the text "null", for example "Mr null
        // Smith".
        String name = cardData.Title + " " + cardData.Initial + " " + cardData.Surname;

        description = new Paint();
        description.setColor(Color.BLACK);
        description.setTypeface(Typeface.DEFAULT_BOLD);

        description_dark = new Paint();
        description_dark.setColor(Color.GRAY);
        // Typeface.create with a family name falls back to the default family when the device
        // lacks that font. The bold style is still requested.
        description_dark.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));

        description_card_number = new Paint();
        description_card_number.setColor(Color.BLACK);
        description_card_number.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));

        description_logo = new Paint();
        description_logo.setColor(Color.BLACK);
        description_logo.setStyle(Paint.Style.STROKE);
        description_logo.setStrokeWidth(4);

        description_logo_body = new Paint();
        // Used as the fill of the rounded HSE foil badge. The Gold branch overrides it below.
        description_logo_body.setColor(Color.rgb(183,138,85));
        description_logo_body.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        description_body = new Paint();
        description_body.setColor(Color.BLACK);
        description_body.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        description_body_board = new Paint();
        description_body_board.setColor(Color.BLACK);
        description_body_board.setStyle(Paint.Style.STROKE);
        description_body_board.setStrokeWidth(4);

        description_secondary_warning_content = new Paint();
        description_secondary_warning_content.setColor(Color.BLACK);

        description_primary_warning_content = new Paint();
        description_primary_warning_content.setColor(Color.BLACK);

        description_primary_warning_heading = new Paint();
        description_primary_warning_heading.setColor(Color.BLACK);
        description_primary_warning_heading.setTypeface(Typeface.DEFAULT_BOLD);

        description_secondary_warning_heading = new Paint();
        description_secondary_warning_heading.setColor(Color.BLACK);
        description_secondary_warning_heading.setTypeface(Typeface.DEFAULT_BOLD);

        // Colours
        if (cardData.Colour.equals("Red")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.red, bmpFactoryOptions);
            description_card_number.setColor(Color.rgb(222, 0, 53));
            description_logo.setColor(Color.rgb(222, 0, 53));
            description_body.setColor(Color.rgb(222, 0, 53));
            description_body_board.setColor(Color.rgb(222, 0, 53));
        } else if (cardData.Colour.equals("Yellow")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow, bmpFactoryOptions);
            description_card_number.setColor(Color.rgb(252, 215, 4));
            description_logo.setColor(Color.rgb(252, 215, 4));
            description_body.setColor(Color.rgb(252, 215, 4));
            description_body_board.setColor(Color.rgb(252, 215, 4));
        } else if (cardData.Colour.equals("Blue")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue, bmpFactoryOptions);
            description_card_number.setColor(Color.rgb(2, 114, 186));
            description_logo.setColor(Color.rgb(2, 114, 186));
            description_body.setColor(Color.rgb(2, 114, 186));
            description_body_board.setColor(Color.rgb(2, 114, 186));
        } else if (cardData.Colour.equals("Black")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.black, bmpFactoryOptions);
            // On the black background the main text and both warning content paints switch to
            // white. The foil accent paints stay black.
            description.setColor(Color.WHITE);
            description_secondary_warning_content.setColor(Color.WHITE);
            description_primary_warning_content.setColor(Color.WHITE);
            description_card_number.setColor(Color.BLACK);
            description_logo.setColor(Color.BLACK);
            description_body.setColor(Color.BLACK);
            description_body_board.setColor(Color.BLACK);
        } else if (cardData.Colour.equals("Green")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.green, bmpFactoryOptions);
            description_card_number.setColor(Color.rgb(2, 111, 44));
            description_logo.setColor(Color.rgb(2, 111, 44));
            description_body.setColor(Color.rgb(2, 111, 44));
            description_body_board.setColor(Color.rgb(2, 111, 44));
        } else if (cardData.Colour.equals("Gold")) {
            // Gold is the only branch that also changes the HSE badge fill, to a lighter shade
            // than the border colour.
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.gold, bmpFactoryOptions);
            description_card_number.setColor(Color.rgb(183,138,85));
            description_logo.setColor(Color.rgb(183,138,85));
            description_logo_body.setColor(Color.rgb(223,193,131));
            description_body.setColor(Color.rgb(223,193,131));
            description_body_board.setColor(Color.rgb(223,193,131));
        } else if (cardData.Colour.equals("WhiteYellow")) {
            // Both white variants draw the foil accents in white over their own backgrounds.
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.white_yellow, bmpFactoryOptions);
            description_card_number.setColor(Color.WHITE);
            description_logo.setColor(Color.WHITE);
            description_body.setColor(Color.WHITE);
            description_body_board.setColor(Color.WHITE);
        } else if (cardData.Colour.equals("WhiteGrey")) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.white_grey, bmpFactoryOptions);
            description_card_number.setColor(Color.WHITE);
            description_logo.setColor(Color.WHITE);
            description_body.setColor(Color.WHITE);
            description_body_board.setColor(Color.WHITE);
        } else
            background = null;

        // The canvas gets its bitmap only after the colour branch, and width and height are read
        // after that, because the whole layout depends on the chosen drawable's size.
        canvas.setBitmap(background);

        width = canvas.getWidth();
        height = canvas.getHeight();

        // The two heading sizes are only starting values. The loops below lower them until the
        // text fits.
        description.setTextSize(getPix((float) 4.554, width));
        description_dark.setTextSize(getPix((float) 5.125, width));
        description_card_number.setTextSize(getPix((float) 4.14, width));
        description_body.setTextSize(getPix((float) 4.14, width));
        description_secondary_warning_content.setTextSize(getPix((float) 2.8, width));
        description_primary_warning_content.setTextSize(getPix((float) 3, width));
        description_primary_warning_heading.setTextSize(getPix((float) 4.554, width));
        description_secondary_warning_heading.setTextSize(getPix((float) 6.211, width));

        // Photo
        if (cardData.Photo != null) {
            // Passing null as the source rect draws the entire photo scaled into the destination
            // box on the right side of the card, stretched to fill it.
            canvas.drawBitmap(cardData.Photo, null, new Rect((int) getPix((float) 68.322, width), (int) getPix((float) 22.435, height), (int) getPix((float) 95.238, width), (int) getPix((float) 72.115, height)), description);
        }

        // The CharSequence overload, given the full range from 0 to length, draws the whole
        // string.
        canvas.drawText(name, 0, name.length(), getPix((float) 5.175, width), getPix((float) 64.102, height), description);
        canvas.drawText("REG", 0, 3, getPix((float) 5.175, width), getPix((float) 70.512, height), description_secondary_warning_content);
        canvas.drawText("NO:", 0, 3, getPix((float) 5.175, width), getPix((float) 75.320, height), description_secondary_warning_content);
        // The registration number's baseline sits between the stacked REG and NO: labels, which
        // places it beside both.
        canvas.drawText(cardData.CSCSRegNo, getPix((float) 13.500, width), getPix((float) 73.076, height), description_primary_warning_content);

        float pix = 0;
        float pix2 = 0;
        float cenPix = 0;
        float cenPix2 = 0;

        // Measures the uppercased Top text and lowers the size by 1 px per pass until its width is
        // at most 62.287% of the card width. For example, on a 1000 px card the limit is 622.87
        // px.
        pix= description_primary_warning_heading.measureText(cardData.Top.toUpperCase());
        while (pix > getPix((float) 62.287, width)) {
            description_primary_warning_heading.setTextSize(description_primary_warning_heading.getTextSize() - 1);
            pix= description_primary_warning_heading.measureText(cardData.Top.toUpperCase());
        }

        // Centres the text in a box 62.287% of the width wide: half the leftover space plus a
        // fixed offset. The offset is taken from the height. For example, with width 1000, height
        // 600 and text 500 px wide: (622.87 - 500) / 2 + 269.23 = 330.665.
        cenPix=((getPix((float) 62.287, width)-pix )/2) + getPix((float) 44.871, height);

        canvas.drawText(cardData.Top.toUpperCase(), (int) cenPix, getPix((float) 15.384, height), description_primary_warning_heading);

        // Bottom may hold two lines separated by "~". String.split drops trailing empty strings,
        // so "ABC~" yields one element and takes the single-line branch. Parts after the second
        // are ignored.
        String[] st = cardData.Bottom.split("~");
        pix= description_secondary_warning_heading.measureText(cardData.Bottom);

        if (st.length != 1) {
            // Both lines are re-measured on each pass and share one text size. The loop shrinks
            // until the wider of the two fits within 89.026% of the width.
            while (true) {
                pix= description_secondary_warning_heading.measureText(st[0]);
                pix2= description_secondary_warning_heading.measureText(st[1]);
                if (pix > getPix((float) 89.026, width) || pix2 > getPix((float) 89.026, width)) {
                    description_secondary_warning_heading.setTextSize(description_secondary_warning_heading.getTextSize() - 1);
                    continue;
                }
                break;
            }
            cenPix=((getPix((float) 89.026, width)-pix )/2) + getPix((float) 6.211, width);
            cenPix2=((getPix((float) 89.026, width)-pix2 )/2) + getPix((float) 6.211, width);
            canvas.drawText(st[0], (int) (cenPix), getPix((float) 84.935, height), description_secondary_warning_heading);
            canvas.drawText(st[1], (int) (cenPix2), getPix((float) 91.346, height), description_secondary_warning_heading);
        } else {
            // Single-line case: the same shrink and centring, using the whole Bottom string and a
            // baseline midway between the two-line positions.
            while (pix> getPix((float) 89.026, width)) {
                description_secondary_warning_heading.setTextSize(description_secondary_warning_heading.getTextSize() - 1);
                pix= description_secondary_warning_heading.measureText(cardData.Bottom);
            }

            cenPix=((getPix((float) 89.026, width)-pix )/2) + getPix((float) 6.211, width);
            canvas.drawText(cardData.Bottom, (int) cenPix, getPix((float) 89.743, height), description_secondary_warning_heading);
        }

        // Only the two exact strings checked below draw a badge. A null Foil or any other value
        // draws nothing.
        if (cardData.Foil != null) {
            if (cardData.Foil.equals("H+S Test")) {
                // The gray paint has the default FILL style, so this draws a solid block. A
                // thinner stroked border in the accent colour goes inside it, then two text lines.
                canvas.drawRect(getPix((float) 45.548, width), getPix((float) 22.435, height), getPix((float) 66.252, width), getPix((float) 41.666, height), description_dark);
                canvas.drawRect(getPix((float) 46.583, width), getPix((float) 24.038, height), getPix((float) 65.217, width), getPix((float) 40.064, height), description_logo);
                String[] foil = {"H&S","TESTED"};
                canvas.drawText(foil[0], getPix((float) 51.559, width), getPix((float) 31.410, height), description_card_number);
                canvas.drawText(foil[1], getPix((float) 47.689, width), getPix((float) 37.820, height), description_card_number);
            }
            if (cardData.Foil.equals("HSE")) {
                RectF border;
                border = new RectF(getPix((float) 45.548, width), getPix((float) 22.435, height), getPix(
                        (float) 66.252, width), getPix((float) 41.666, height));
                RectF border2;
                border2 = new RectF(getPix((float) 46.583, width),
                        getPix((float) 24.038, height), getPix((float) 65.217, width)
                        , getPix((float) 40.064, height));
                // The corner radius is a fixed 10 px and does not scale with the bitmap. The outer
                // rect is filled and the inner one is only stroked.
                canvas.drawRoundRect(border, 10, 10, description_logo_body);
                canvas.drawRoundRect(border2, 10, 10, description_body_board);
                String[] foil = {"HS&E","TESTED"};
                canvas.drawText(foil[0], getPix((float) 50.259, width), getPix((float) 31.410, height), description_body);
                canvas.drawText(foil[1], getPix((float) 48.189, width), getPix((float) 37.820, height), description_body);
            }
        }
        canvas.drawText("EXPIRES", 0, 7, getPix((float) 34.267, width), getPix((float) 70.512, height), description_secondary_warning_content);
        canvas.drawText("END:", 0, 4, getPix((float) 34.267, width), getPix((float) 75.320, height), description_secondary_warning_content);
        // ExpiryDate is drawn exactly as stored. The Expired variants parse the same field with
        // the pattern "MMMM yyyy".
        canvas.drawText(cardData.ExpiryDate, getPix((float) 47.000, width), getPix((float) 72.474, height), description_primary_warning_content);

        return background;
    }

    /**
     * Renders the back, then marks it as expired when current, in epoch milliseconds, is later
     * than the parsed expiry plus one month.
     */
    public static Bitmap getCardBackExpired(Context context, QuaveRiaData cardData, long current) {
        Bitmap card = getCardBack(context, cardData);

        Calendar cardExpiry = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone and locale. The parsed instant is placed
        // into it so that whole calendar months can be added.
        cardExpiry.setTimeInMillis(DateHelpers.parseDateTicks(cardData.ExpiryDate, "MMMM yyyy"));
        // Adding one month means a card is not marked expired until current is later than one
        // month past the parsed expiry instant.
        cardExpiry.add(Calendar.MONTH, 1);

        // The comparison is strict, so a current time exactly at the cutoff still returns the
        // unmarked card.
        if (current > cardExpiry.getTimeInMillis()) {
           // Every back gets a red mark, whatever the card's colour.
           return drawMessage(context, card, "Expired", Color.RED);
        } else {
            return card;
        }
    }

    public static Bitmap getCardFrontExpired(Context context, QuaveRiaData cardData, long current) {
        Bitmap card = getCardFront(context, cardData);

        Calendar cardExpiry = Calendar.getInstance();
        cardExpiry.setTimeInMillis(DateHelpers.parseDateTicks(cardData.ExpiryDate, "MMMM yyyy"));
        cardExpiry.add(Calendar.MONTH, 1);

        if (current > cardExpiry.getTimeInMillis()) {
            // Red cards get a gray mark instead of red so the overlay stands out from the red
            // artwork. Any other colour gets red.
            if (cardData.Colour.equals("Red")) {
                return drawMessage(context, card, "Expired", Color.GRAY);
            } else {
                return drawMessage(context, card, "Expired", Color.RED);
            }
        } else {
            return card;
        }
    }

    /**
     * Returns a marked copy: a thick stroked frame around the whole image and messageText centred
     * over it, both in the given colour. The input bitmap is left unchanged.
     */
    public static Bitmap drawMessage(Context context, Bitmap card, String messageText, int color) {
        Paint description = new Paint();
        description.setColor(color);
        description.setTextSize(22);
        description.setTypeface(Typeface.DEFAULT_BOLD);
        description.setStyle(Paint.Style.STROKE);
        // A stroke is centred on the rectangle's edges, so about half of this 50 px width falls
        // outside the bitmap and roughly 25 px shows as a frame. The width is fixed in pixels and
        // does not scale with card size.
        description.setStrokeWidth(50);
        Paint reasonStyle = new Paint();
        reasonStyle.setColor(color);
        // A fixed 120 px size with centre alignment. Adding 32 to the vertical midpoint lowers the
        // baseline so the glyphs sit near the middle instead of above it.
        reasonStyle.setTextSize(120);
        reasonStyle.setTypeface(Typeface.DEFAULT_BOLD);
        reasonStyle.setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas();
        // Copying to a mutable ARGB_8888 bitmap lets the canvas draw even when the source is
        // immutable. It also keeps the overlay off the caller's original.
        Bitmap bitmap = card.copy(Bitmap.Config.ARGB_8888, true);
        canvas.setBitmap(bitmap);
        Rect bounds = new Rect();
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        canvas.drawRect(bounds, description);
        canvas.drawText(messageText, canvas.getWidth()/2, canvas.getHeight()/2 + 32, reasonStyle);

        return bitmap;
    }
    /**
     * Turns a bitmap gray in place and returns the same instance. The bitmap must be mutable, or
     * the Canvas constructor throws.
     */
    private static Bitmap ConvertBitmapToGrayScale(Bitmap bitmap) {
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // A saturation of 0 makes the colour matrix map every pixel to its luminance, which
        // removes all hue.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        // Draws the bitmap onto itself through the filter, replacing each pixel with its gray
        // equivalent.
        c.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }
    /**
     * Encodes the bitmap to PNG bytes in memory and decodes them into a new bitmap. PNG is
     * lossless, so Android ignores compressLevel for this format. decodeStream returns null if the
     * bytes cannot be decoded.
     */
    public static Bitmap CompressBitmap(Bitmap bmp, int compressLevel) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, compressLevel, bos);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return BitmapFactory.decodeStream(bis);
    }
}

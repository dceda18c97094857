/*
 * Filters a render pack's items to one card side whose data conditions the card's field values
 * meet, then turns each TEXT, MULTI_TEXT, IMAGE or RECTANGLE item into a draw item in a
 * CardRenderData. Text comes from the item's fixed text or a card field. Images come from the
 * pack's base64 images or a hex card field, and the first background image becomes the card
 * background. Every field lookup lowercases the field name, so the data map needs lowercase keys.
 * build is called once per side, and it adds default fields to the caller's map first.
 */
package rpl.android.cardrendertransform.builder;

import android.util.Base64;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderImageItem;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.cardrendertransform.models.CardRenderRectangleItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;
import timber.log.Timber;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations.CardDataConditions;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations.RenderItemFactory;

/**
 * Turns a render pack's items and images plus a card's field values into what CardBuilder draws
 * for one side of the card (the rules of the SDK's CardDataTransform and RenderItemFactory, on this
 * pack's items). Colours pass as the pack gives them: hex, and "R,G,B" for Transparency.
 */
public class CardRenderDataBuilder
{
    public static CardRenderData build(HashMap<String, String> data, List<CardRenderItem> items,
                                       List<CardRenderImage> images, boolean isFront)
    {
        // Defaults, so conditions on these fields find a value.
        putDefault(data, "displaymode", "");
        putDefault(data, "cancelled", "0");
        putDefault(data, "suspended", "0");
        putDefault(data, "expired", "0");
        putDefault(data, "logo", "");

        // Null or empty items give null rather than an empty CardRenderData, so callers see both
        // null and empty results.
        if (items == null || items.size() == 0)
            return null;

        CardRenderData renderData = new CardRenderData();
        for (CardRenderItem item : items)
        {
            // Items for the other side, or whose conditions fail, are skipped. This check runs
            // before the try below.
            if (item.IsFront != isFront || !CardDataConditions.Meets(item.DataConditions, data))
                continue;

            // Type matching ignores case. A null RenderType becomes empty and, like any unknown
            // type, adds nothing.
            String type = item.RenderType == null ? "" : item.RenderType.toUpperCase();
            try
            {
                if (type.equals("TEXT") || type.equals("MULTI_TEXT"))
                {
                    String text = value(item.DataField, item.Data, data);
                    // A null value means the item names a field the card lacks, so no text item is
                    // added. Fixed text is never null here.
                    if (text != null)
                        renderData.CardRenderTextItems.add(textItem(item, type.equals("MULTI_TEXT") ? multiLine(text) : text));
                } else if (type.equals("IMAGE"))
                {
                    // Without a DataField, the bytes come from the pack image matching
                    // CardRenderImageID. Otherwise the card field's value, found by its lowercased
                    // name, is converted from hex.
                    byte[] image = StringUtils.isBlank(item.DataField) ? imageData(item, images)
                            : RenderItemFactory.ConvertHexStringToByteArray(data.get(item.DataField.toLowerCase()));
                    // When no pack image matches, the item is skipped without logging.
                    if (image == null)
                        continue;
                    CardRenderImageItem imageItem = imageItem(item, image);
                    // The first background image is the card's background; later ones are drawn as images.
                    if (renderData.BackgroundImage == null && imageItem.IsBackground)
                        renderData.BackgroundImage = imageItem;
                    else
                        renderData.CardRenderImageItems.add(imageItem);
                } else if (type.equals("RECTANGLE"))
                {
                    renderData.CardRenderRectangleItems.add(rectangleItem(item));
                }
            } catch (Exception e)
            {
                // A failing item is dropped so the rest of the card still renders.
                Timber.d(e, "Render item %s dropped", item.Name);
            }
        }
        return renderData;
    }

    private static void putDefault(HashMap<String, String> data, String key, String value)
    {
        // containsKey is used rather than a null check, so a key present with a null value keeps
        // that null.
        if (!data.containsKey(key))
            data.put(key, value);
    }

    /** Fixed text without a data field; otherwise the field's value, or null when the card lacks it. */
    private static String value(String dataField, String fixed, HashMap<String, String> data)
    {
        // A blank field name, including one of only spaces, means the item's fixed Data is used,
        // and null fixed text becomes empty.
        if (StringUtils.isBlank(dataField))
            return fixed == null ? "" : fixed;
        return data.get(dataField.toLowerCase());
    }

    /** "[{ab}{cd}]" becomes "ab~cd". */
    private static String multiLine(String text)
    {
        // Example: "[{ab}{cd}]" becomes "[{ab~cd}]", then start 0 and end 7 give substring(2, 7) =
        // "ab~cd". Text without the "[{" and "}]" markers keeps only the "~" replacement, so
        // "a}{b" gives "a~b".
        text = text.replace("}{", "~");
        int start = text.indexOf("[{");
        int end = text.indexOf("}]");
        return (start < 0 || end < start) ? text : text.substring(start + 2, end);
    }

    private static byte[] imageData(CardRenderItem item, List<CardRenderImage> images)
    {
        // The first image whose ID equals the item's is decoded. A null list, a null ID or no
        // match gives null. Base64.decode throws on malformed input, and build's catch logs that
        // and drops the item.
        if (images != null && item.CardRenderImageID != null)
            for (CardRenderImage image : images)
                if (item.CardRenderImageID.equals(image.CardRenderImageID))
                    return Base64.decode(image.Data, Base64.DEFAULT);
        return null;
    }

    private static CardRenderTextItem textItem(CardRenderItem item, String text)
    {
        // Styles are one lowercased string checked by substring, so "Bold,Italics" sets both
        // flags. toupper wins over tolower when both appear.
        String styles = item.FontStyles == null ? "" : item.FontStyles.toLowerCase();
        CardRenderTextItem textItem = new CardRenderTextItem();
        textItem.X = item.X;
        textItem.Y = item.Y;
        textItem.Width = item.Width;
        textItem.Height = item.Height;
        textItem.Text = styles.contains("toupper") ? text.toUpperCase() : styles.contains("tolower") ? text.toLowerCase() : text;
        // Defaults apply when the pack leaves a value out: black "000000", Arial and size 16.
        textItem.Color = item.Colour == null ? "000000" : item.Colour;
        textItem.Font = item.Font == null ? "Arial" : item.Font;
        textItem.FontSize = item.FontSize != null ? item.FontSize : 16;
        textItem.Bold = styles.contains("bold");
        textItem.Italics = styles.contains("italics");
        // Each alignment starts NotSet and takes the constant whose name matches ignoring case, so
        // "middle" gives Middle, while null or unknown text stays NotSet.
        textItem.HAlign = EnumRenderItemHorizontalAlignment.NotSet;
        for (EnumRenderItemHorizontalAlignment align : EnumRenderItemHorizontalAlignment.values())
            if (align.name().equalsIgnoreCase(item.HAlign))
                textItem.HAlign = align;
        textItem.VAlign = EnumRenderItemVerticalAlignment.NotSet;
        for (EnumRenderItemVerticalAlignment align : EnumRenderItemVerticalAlignment.values())
            if (align.name().equalsIgnoreCase(item.VAlign))
                textItem.VAlign = align;
        return textItem;
    }

    private static CardRenderImageItem imageItem(CardRenderItem item, byte[] image)
    {
        CardRenderImageItem imageItem = new CardRenderImageItem();
        imageItem.X = item.X;
        imageItem.Y = item.Y;
        imageItem.Width = item.Width;
        imageItem.Height = item.Height;
        imageItem.DisplayOrder = item.DisplayOrder;
        imageItem.ImageData = image;
        // Copied as given, with no parsing here.
        imageItem.Transparency = item.Transparency;
        imageItem.IsBackground = item.IsBackground;
        return imageItem;
    }

    private static CardRenderRectangleItem rectangleItem(CardRenderItem item)
    {
        CardRenderRectangleItem rectangleItem = new CardRenderRectangleItem();
        rectangleItem.X = item.X;
        rectangleItem.Y = item.Y;
        rectangleItem.Width = item.Width;
        rectangleItem.Height = item.Height;
        // Both colours and Thickness are copied as given, null included. No defaults apply, unlike
        // text items.
        rectangleItem.Color = item.Colour;
        rectangleItem.FillColour = item.FillColour;
        rectangleItem.Thickness = item.Thickness;
        return rectangleItem;
    }
}

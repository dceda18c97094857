/*
 * Turns one configured render item into a concrete text, image or rectangle item, using the card's
 * field values and a list of stored images. Create resolves the type case-insensitively and checks
 * the item's data conditions. It then takes display text either from a named field (key
 * lowercased) or from the item's literal data. Image bytes come from a hex field value or from a
 * Base64 image resource matched by ID. A null result means the item is not drawn. Colours are
 * converted from Base64 to hex strings through ByteUtils, and alignment strings map to enums with
 * a NotSet fallback.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumCardRenderItemType;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemHorizontalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemVerticalAlignment;
import rpl.android.cardrendertransform.models.CardRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderTextItem;

public class RenderItemFactory
{
    /**
     * Decodes hex text into bytes, two characters per byte. Null or empty input and odd lengths
     * give null.
     */
    public static byte[] ConvertHexStringToByteArray(String hexString)
    {
        int i;
        int length;
        byte[] data;

        if (StringUtils.isEmpty(hexString))
        {
            return null;
        }

        // The dashed form is recognised only by a dash at index 2. For example, "0A-1B-2C" becomes
        // "0A1B2C" and then the bytes 0x0A, 0x1B and 0x2C.
        if ((hexString.length() > 2) && (hexString.charAt(2) == '-'))
        {
            // Hex and dashes
            hexString = hexString.replace("-", "");
        }

        length = hexString.length();
        if (length % 2 != 0)
        {
            return null;
        }

        data = new byte[length / 2];
        for (i = 0; i < length; i += 2)
        {
            // The high digit is shifted left four bits and the low digit added, e.g. "1B" gives
            // 1*16 + 11 = 27.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Returns the built item, or null when the item should not be drawn: null inputs, an
     * unrecognised type, unmet data conditions, or missing text or image data. Conditions are
     * evaluated before any data lookup.
     */
    public static Object Create(CardRenderItem renderItem,
                                HashMap<String, String> data,
                                List<CardRenderImage> images)
    {
        String displayText;
        byte[] displayImage;
        EnumCardRenderItemType renderType;

        if ((renderItem == null) || (data == null))
        {
            return null;
        }

        renderType = GetRenderType(renderItem.renderType);
        if (renderType == null)
        {
            return null;
        }

        if (!CardDataConditions.Meets(renderItem.dataConditions, data))
        {
            return null;
        }

        switch (renderType)
        {
            // Both text types share this path. The multi-line handling happens in
            // CreateRenderTextItem, which re-reads the raw type string.
            case TEXT:
            case MULTI_TEXT:
                displayText = GetDisplayText(renderItem, data, renderType);
                if (displayText == null)
                {
                    return null;
                }

                return CreateRenderTextItem(renderItem, ProcessControlCharacters(displayText));

            case IMAGE:

                displayImage = GetDisplayImage(renderItem, images, data);
                if (displayImage == null)
                {
                    return null;
                }

                return CreateRenderImageItem(renderItem, displayImage);

            case RECTANGLE:
                return CreateRenderRectangleItem(renderItem);
        }

        // Any enum value without a case above yields no item.
        return null;
    }

    private static CardRenderImageItem CreateRenderImageItem(CardRenderItem renderItem, byte[] image)
    {
        CardRenderImageItem imageItem;

        if (image == null)
        {
            return null;
        }

        imageItem = new CardRenderImageItem();

        imageItem.FriendlyName = renderItem.name;
        imageItem.X = renderItem.x;
        imageItem.Y = renderItem.y;
        imageItem.Width = renderItem.width;
        imageItem.Height = renderItem.height;
        imageItem.ImageData = image;
        imageItem.DisplayOrder = renderItem.displayOrder;
        imageItem.IsBackground = renderItem.isBackground;
        // Transparency passes null as its fallback, whereas text colour falls back to "000000" and
        // the rectangle colours use the single-argument overload.
        imageItem.Transparency = ByteUtils.base64StringToHexString(renderItem.transparency, null);

        return imageItem;
    }

    private static CardRenderRectangleItem CreateRenderRectangleItem(CardRenderItem renderItem)
    {
        CardRenderRectangleItem rectangleItem;

        if (renderItem == null)
        {
            return null;
        }

        rectangleItem = new CardRenderRectangleItem();

        rectangleItem.FriendlyName = renderItem.name;
        rectangleItem.X = renderItem.x;
        rectangleItem.Y = renderItem.y;
        rectangleItem.Width = renderItem.width;
        rectangleItem.Height = renderItem.height;
        rectangleItem.DisplayOrder = renderItem.displayOrder;
        rectangleItem.Color = ByteUtils.base64StringToHexString(renderItem.colour);
        rectangleItem.FillColour = ByteUtils.base64StringToHexString(renderItem.fillColour);
        rectangleItem.Thickness = renderItem.thickness;

        return rectangleItem;
    }

    /**
     * Fills defaults for missing properties: colour "000000", font Arial, size 16, and empty text
     * when none is given.
     */
    private static Object CreateRenderTextItem(CardRenderItem renderItem, String displayText)
    {
        CardRenderTextItem textItem;
        String fontStyles;

        EnumRenderItemHorizontalAlignment hAlign;
        EnumRenderItemVerticalAlignment vAlign;

        hAlign = GetHorizontalAlignment(renderItem.hAlign);
        vAlign = GetVerticalAlignment(renderItem.vAlign);

        // The raw type string is compared ignoring case, as when the type is first recognised.
        if (renderItem.renderType.equalsIgnoreCase(EnumCardRenderItemType.MULTI_TEXT.toString()))
        {
            displayText = FixUpMultiLineText(displayText);
        }

        // Style flags are substring tests on the lowercased styles, so "Bold,ToUpper" sets Bold
        // and uppercases the text. If both toupper and tolower appear, toupper wins.
        fontStyles = renderItem.fontStyles == null ? "" : renderItem.fontStyles;
        fontStyles = fontStyles.toLowerCase();

        textItem = new CardRenderTextItem();

        textItem.FriendlyName = renderItem.name;
        textItem.X = renderItem.x;
        textItem.Y = renderItem.y;
        textItem.Width = renderItem.width;
        textItem.Height = renderItem.height;
        textItem.Text = displayText == null ? "" : displayText;
        textItem.Color = ByteUtils.base64StringToHexString(renderItem.colour, "000000");
        textItem.Font = renderItem.font == null ? "Arial" : renderItem.font;
        textItem.FontSize = renderItem.fontSize != null ? renderItem.fontSize : 16;
        textItem.Bold = fontStyles.contains("bold");
        textItem.Italics = fontStyles.contains("italics");
        textItem.Underlined = fontStyles.contains("underlined");
        textItem.HAlign = hAlign;
        textItem.VAlign = vAlign;
        textItem.DisplayOrder = renderItem.displayOrder;

        if (fontStyles.contains("toupper"))
        {
            textItem.Text = textItem.Text.toUpperCase();
        }
        else if (fontStyles.contains("tolower"))
        {
            textItem.Text = textItem.Text.toLowerCase();
        }

        return textItem;
    }

    /**
     * Turns each "}{" boundary into "~" and keeps what lies between the first "[{" and the first
     * "}]". For example, "[{Line1}{Line2}]" becomes "[{Line1~Line2}]", and start 0+2 with end 13
     * gives "Line1~Line2". If either marker is missing or the two are out of order, the text is
     * returned with only the "~" replacement.
     */
    private static String FixUpMultiLineText(String displayText)
    {
        int startIndex;
        int endIndex;

        if (StringUtils.isEmpty(displayText))
        {
            return displayText;
        }

        displayText = displayText.replace("}{", "~");

        startIndex = displayText.indexOf("[{");
        endIndex = displayText.indexOf("}]");
        if ((endIndex < startIndex) || (startIndex < 0) || (endIndex <= 0))
        {
            return displayText;
        }
        startIndex += 2;

        return displayText.substring(startIndex, endIndex);
    }

    /**
     * With no data field, the image comes from the resource list by renderResourceId. Otherwise
     * the field's value (key lowercased) is decoded as hex, and a missing key gives null, so the
     * item is skipped.
     */
    private static byte[] GetDisplayImage(CardRenderItem renderItem, List<CardRenderImage> images, HashMap<String, String> data)
    {
        String dataItemName;

        dataItemName = renderItem.dataField;
        if (StringUtils.isBlank(dataItemName))
        {
            return GetImageData(renderItem.renderResourceId, images);
        }

        dataItemName = dataItemName.toLowerCase();
        if (!data.containsKey(dataItemName))
        {
            return null;
        }

        return ConvertHexStringToByteArray(data.get(dataItemName));
    }

    private static String GetDisplayText(CardRenderItem renderItem, HashMap<String, String> data, EnumCardRenderItemType renderType)
    {
        String dataItemName;
        String dataItemValue;

        dataItemName = renderItem.dataField;
        dataItemValue = renderItem.data;

        // With no data field, the item's literal data is shown, or empty text when that is null
        // too, so such an item is not dropped at this step.
        if (StringUtils.isBlank(dataItemName))
        {
            return dataItemValue == null ? "" : dataItemValue;
        }

        // Keys are looked up in lowercase, so the map's keys must be lowercase to match.
        dataItemName = dataItemName.toLowerCase();
        if (!data.containsKey(dataItemName))
        {
            // Fail if display value is not available
            return null;
        }

        return data.get(dataItemName);
    }

    /**
     * Matches case-insensitively against each constant's toString. A null or unmatched name gives
     * NotSet rather than failing the item.
     */
    private static EnumRenderItemHorizontalAlignment GetHorizontalAlignment(String hAlign)
    {
        if (hAlign != null)
        {
            for (EnumRenderItemHorizontalAlignment enumValue : EnumRenderItemHorizontalAlignment.values())
            {
                if (hAlign.equalsIgnoreCase(enumValue.toString()))
                {
                    return enumValue;
                }
            }
        }

        return EnumRenderItemHorizontalAlignment.NotSet;
    }

    /**
     * Returns the first image whose ID equals the requested one, Base64-decoded with default
     * flags. A null list, a null ID or no match gives null.
     */
    private static byte[] GetImageData(UUID cardRenderImageId, List<CardRenderImage> images)
    {
        if (images == null)
        {
            return null;
        }

        if (cardRenderImageId == null)
        {
            return null;
        }

        for (CardRenderImage img : images)
        {
            if (img.CardRenderImageID.equals(cardRenderImageId))
            {
                return Base64.decode(img.Data, Base64.DEFAULT);
            }
        }

        return null;
    }

    /**
     * Unlike the alignment lookups, a null or unmatched type yields null, which makes Create skip
     * the item.
     */
    private static EnumCardRenderItemType GetRenderType(String renderType)
    {
        if (renderType != null)
        {
            for (EnumCardRenderItemType enumValue : EnumCardRenderItemType.values())
            {
                if (renderType.equalsIgnoreCase(enumValue.toString()))
                {
                    return enumValue;
                }
            }
        }

        return null;
    }

    private static EnumRenderItemVerticalAlignment GetVerticalAlignment(String vAlign)
    {
        if (vAlign != null)
        {
            for (EnumRenderItemVerticalAlignment enumValue : EnumRenderItemVerticalAlignment.values())
            {
                if (vAlign.equalsIgnoreCase(enumValue.toString()))
                {
                    return enumValue;
                }
            }
        }

        return EnumRenderItemVerticalAlignment.NotSet;
    }

    /**
     * Returns the value unchanged; null stays null.
     */
    private static String ProcessControlCharacters(String value)
    {
        if (value == null)
        {
            return null;
        }

        return value;
   }
}

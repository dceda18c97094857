/*
 * Builds the render data for one side of a card from its configured render items.
 * GenerateRenderData writes defaults for a few status keys into the caller's map. CreateCardRender
 * then passes each item for the requested side to RenderItemFactory and sorts the results into a
 * background image and the image, text and rectangle lists. An item that fails to build, whether
 * it returns null or throws, is logged and skipped, so one bad item does not stop the rest of the
 * card.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.render.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderTextItem;

public class CardDataTransform
{
    private static final String TAG = "render_transform";

    /**
     * Returns null, not empty data, when there are no render items. The output lists keep the
     * input order of the items that survive.
     */
    private static CardRenderData CreateCardRender(HashMap<String, String> data, List<CardRenderItem> cardRenderItems, List<CardRenderImage> imageResources, boolean isFront)
    {
        CardRenderData cardRenderData;

        if (cardRenderItems == null || cardRenderItems.size() == 0)
        {
            return null;
        }

        cardRenderData = new CardRenderData();

        Timber.tag(TAG).d(String.format("Found [%d] render items", cardRenderItems.size()));

        // Iterate through all the render items and convert them into instantiated rendering items
        for (CardRenderItem renderItem : cardRenderItems)
        {
            // Only items whose isFront flag matches the requested side are built.
            if (renderItem.isFront != isFront)
            {
                Timber.tag(TAG).d("Render item is for other side of card - ignore");
                continue;
            }
            Object transformedItem;

            // A throwing item is logged and then treated like one the factory declined with null,
            // so the remaining items still render.
            try
            {
                transformedItem = RenderItemFactory.Create(renderItem, data, imageResources);
            }
            catch (Exception e)
            {
                Timber.tag(TAG).d(String.format("ERROR: Creating item - [%s]", Helpers.getExceptionDetails(e)));

                transformedItem = null;
            }

            if (transformedItem == null)
            {
                continue;
            }

            if (transformedItem instanceof CardRenderImageItem)
            {
                CardRenderImageItem imageItem;

                imageItem = (CardRenderImageItem) transformedItem;

                // Only the first background image becomes BackgroundImage; any later background
                // image is added to the ordinary image list.
                if ((cardRenderData.BackgroundImage == null) && imageItem.IsBackground)
                {
                    Timber.tag(TAG).d("Render item = Background Image");
                    cardRenderData.BackgroundImage = imageItem;
                    continue;
                }

                Timber.tag(TAG).d("Render item = Image");
                cardRenderData.CardRenderImageItems.add(imageItem);
                continue;
            }

            if (transformedItem instanceof CardRenderTextItem)
            {
                CardRenderTextItem textItem;

                textItem = (CardRenderTextItem) transformedItem;
                cardRenderData.CardRenderTextItems.add(textItem);
                Timber.tag(TAG).d("Render item = Text");
                continue;
            }

            if (transformedItem instanceof CardRenderRectangleItem)
            {
                CardRenderRectangleItem rectangleItem;

                rectangleItem = (CardRenderRectangleItem) transformedItem;
                cardRenderData.CardRenderRectangleItems.add(rectangleItem);
                Timber.tag(TAG).d("Render item = Rectangle");
                continue;
            }
        }

        return cardRenderData;
    }

    /**
     * Returns the scheme value with spaces removed, e.g. "Gold Card" gives "GoldCard"; returns
     * null when the key is absent.
     */
    private static String DetermineCardType(HashMap<String, String> cardFieldDisplayValues)
    {
        if (cardFieldDisplayValues.containsKey("scheme"))
        {
            return cardFieldDisplayValues.get("scheme").replace(" ", "");
        }

        return null;
    }

    /**
     * Writes defaults into the caller's map, which must not be null: empty for displaymode and
     * logo, and "0" for cancelled, suspended and expired. Existing values are left alone. Items
     * bound to these keys then find a value instead of being dropped for a missing field, and
     * conditions on these keys compare against the defaults.
     */
    public static CardRenderData GenerateRenderData(HashMap<String, String> cardFieldDisplayValues,
                                                    List<CardRenderItem> cardRenderItems,
                                                    List<CardRenderImage> images,
                                                    boolean isFront)
    {
        if (!cardFieldDisplayValues.containsKey("displaymode"))
        {
            cardFieldDisplayValues.put("displaymode", "");
        }

        if (!cardFieldDisplayValues.containsKey("cancelled"))
        {
            cardFieldDisplayValues.put("cancelled", "0");
        }

        if (!cardFieldDisplayValues.containsKey("suspended"))
        {
            cardFieldDisplayValues.put("suspended", "0");
        }

        if (!cardFieldDisplayValues.containsKey("expired"))
        {
            cardFieldDisplayValues.put("expired", "0");
        }

        if (!cardFieldDisplayValues.containsKey("logo"))
        {
            cardFieldDisplayValues.put("logo", "");
        }

        return CreateCardRender(cardFieldDisplayValues, cardRenderItems, images, isFront);
    }
}

/*
 * Groups the items for one side by kind, and keeps the background image apart from the other
 * images.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.ArrayList;
import java.util.List;

/**
 * What CardBuilder draws for one side of a card.
 */
public class CardRenderData {
    /**
     * The three lists start empty, not null, but BackgroundImage stays null until it is set.
     */
    public CardRenderImageItem BackgroundImage;
    public List<CardRenderImageItem> CardRenderImageItems = new ArrayList<>();
    public List<CardRenderTextItem> CardRenderTextItems = new ArrayList<>();
    public List<CardRenderRectangleItem> CardRenderRectangleItems = new ArrayList<>();
}

/*
 * Groups one card side's draw items by kind. BackgroundImage stays null unless a background image
 * is found, and each list starts empty, so adds need no null check.
 */
package rpl.android.cardrendertransform.models;

import java.util.ArrayList;
import java.util.List;

/**
 * What CardBuilder draws for one side of a card.
 */
public class CardRenderData
{
    public CardRenderImageItem BackgroundImage;
    public List<CardRenderImageItem> CardRenderImageItems = new ArrayList<CardRenderImageItem>();
    public List<CardRenderRectangleItem> CardRenderRectangleItems = new ArrayList<CardRenderRectangleItem>();
    public List<CardRenderTextItem> CardRenderTextItems = new ArrayList<CardRenderTextItem>();
}

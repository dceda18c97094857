/*
 * Orders render items by ascending display order for Collections.sort in CardBuilder, handing the
 * actual comparison to CardBuilder's public compare methods. A kind value selects which item type
 * both arguments are cast to, and the two shared constants cover the two kinds.
 */
package uk.co.ixtetix.android.smartcard.sdk.render;

import java.util.Comparator;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;

/**
 * Compare either {@link uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem} or {@link uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem} by display order.
 */
public final class CardItemComparator implements Comparator<Object> {
	
	/**
	 * 0 compares image items, and any other value compares rectangle items.
	 */
	public final int kind;
	
	public CardItemComparator(int kind) {
		this.kind = kind;
	}

    public static final CardItemComparator rectangleOrder = new CardItemComparator(1);

    public static final CardItemComparator imageOrder = new CardItemComparator(0);

	@Override
	public final int compare(final Object one, final Object two) {
		final int result;
		// The casts throw ClassCastException if the list holds a different item type from the one
		// this kind expects.
		switch(kind) {
			case 0: {	// IMAGE
				result = CardBuilder.compareImageItems((CardRenderImageItem) one, (CardRenderImageItem) two);
				break;
			}
			
			default: {	// RECTANGLE
				result = CardBuilder.compareRectangleItems((CardRenderRectangleItem) one, (CardRenderRectangleItem) two);
			}
		}
		
		return result;
	}

}

package quaveria.interfaces;

import swipe.SwipeRecord;

/**
 * Provides functions for working with the current card data being viewed
 */
public interface IDisplayCard {
    /**
     * Save the card data currently on view
     */
    void saveCurrentCard();

    /**
     * Get the card data currently on view
     * @return the card data currently on view
     */
    SwipeRecord getCurrentCard();
}

/*
 * Orders parsed search results by card expiry date, latest first, through one shared stateless
 * instance.
 */
package app.cards;

import quaveria.model.coursesight.ParsedSearchResult;

import java.util.Comparator;

public final class ExpiryDateComparator implements Comparator {
    public static final ExpiryDateComparator INSTANCE = new ExpiryDateComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        final ParsedSearchResult parsedSearchResult = (ParsedSearchResult) obj;
        final ParsedSearchResult parsedSearchResult2 = (ParsedSearchResult) obj2;
        // Comparing the second argument's date to the first reverses natural order, so later dates
        // sort earlier.
        return parsedSearchResult2.getCardInfo().expiryDate.compareTo(parsedSearchResult.getCardInfo().expiryDate);
    }

    private ExpiryDateComparator() {}
}

/*
 * Defers one SchemeManager fetch for a single scheme list item so it can run as a Callable. Kind 0
 * fetches the item's scheme config, any other value fetches its render items, and call() returns
 * that result.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import java.util.concurrent.Callable;

import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeListItem;

public final class SchemeCallable implements Callable {
    // Selects which SchemeManager fetch is run for the item
    public final int kind;
    public final SchemeManager manager;
    public final SchemeListItem item;

    public SchemeCallable(SchemeManager manager, SchemeListItem item, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.item = item;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                return SchemeManager.fetchSchemeConfigForItem(manager, item);
            default:
                return SchemeManager.fetchRenderItemsForItem(manager, item);
        }
    }
}

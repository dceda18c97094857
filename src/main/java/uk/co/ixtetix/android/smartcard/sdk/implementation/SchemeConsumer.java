/*
 * Routes each value given to accept into one of the static SchemeManager handlers, passing along
 * the stored manager. Kind picks both the handler and the cast applied to the value.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import s3.c_2;

import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationListItem;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeListItem;

public final class SchemeConsumer implements c_2 {
    // Selects which SchemeManager handler receives the value
    public final int kind;
    public final SchemeManager manager;

    public SchemeConsumer(SchemeManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void accept(Object t) {
        // Kinds 2 and 4 expect a Throwable, and so does any value outside 0 to 4. Kinds 1 and 3
        // expect a list item and kind 0 a sync result. A value of the wrong type fails its cast
        // with a ClassCastException.
        switch (kind) {
            case 0:
                SchemeManager.storeSchemeResult(manager, (SchemeManager.SchemeSyncResult) t);
                break;
            case 1:
                SchemeManager.processIntegrationItem(manager, (IntegrationListItem) t);
                break;
            case 2:
                SchemeManager.onErrorIntegrationSync(manager, (Throwable) t);
                break;
            case 3:
                SchemeManager.onSchemeItemReceived(manager, (SchemeListItem) t);
                break;
            case 4:
                SchemeManager.onErrorSchemeSync(manager, (Throwable) t);
                break;
            default:
                SchemeManager.onErrorDeleteStale(manager, (Throwable) t);
                break;
        }
    }
}

/*
 * Bundles two arguments for later use by one of two callbacks. b combines a scheme config response
 * and a render items response into a sync result for a manager and list item. a(realm) writes
 * either a render items JSON string onto a scheme config or an ATRAID entry keyed by a string. The
 * constructor fixes kind and what first and second mean, so the callback invoked must match it.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import io.realm.p_2;

import s3.b_2;

import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeListItem;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;

public final class SchemeTransaction implements b_2, p_2.a_2 {
    // Set by the constructor used; selects how first and second are interpreted
    public final int kind;
    public final Object first;
    public final Object second;

    public SchemeTransaction(SchemeManager first, SchemeListItem second) {
        this.kind = 0;
        this.first = first;
        this.second = second;
    }

    public SchemeTransaction(RealmSchemeConfig first, String second) {
        this.kind = 1;
        this.first = first;
        this.second = second;
    }

    public SchemeTransaction(String first, ATRAID second) {
        this.kind = 2;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object b(Object schemeConfig, Object responseobj) {
        // Reads first and second as the kind-0 manager and list item; the two untyped arguments
        // are cast to the config and render items responses.
        return SchemeManager.buildSchemeSyncResult((SchemeManager) this.first, (SchemeListItem) this.second, (GetSchemeConfigAllResponse) schemeConfig, (GetRenderItemsResponse) responseobj);
    }

    @Override
    public void a(p_2 realm) {
        switch (kind) {
            case 1:
                RealmManager.putRenderItemsJson((RealmSchemeConfig) this.first, (String) this.second, realm);
                break;
            // Kind 2, from the String and ATRAID constructor, reaches this branch.
            default:
                RealmManager.putAidAtr((String) this.first, (ATRAID) this.second, realm);
                break;
        }
    }
}

/*
 * Wraps one configuration object as a deferred unit of work. The constructor used fixes kind.
 * a(realm) stores the payload through the matching RealmManager method, and run() completes a
 * SchemeManager sync. Each branch casts payload to the type its constructor took, so the entry
 * point called must match that constructor.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import io.realm.p_2;

import java.util.ArrayList;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;

public final class ObjectRealmTransaction implements p_2.a_2, s3.a_2 {
    // Set by the constructor used; selects the operation run on the payload
    public final int kind;
    /**
     * Typed only as Object and cast per branch, so payload and kind must both come from the same
     * constructor.
     */
    public final Object payload;

    public ObjectRealmTransaction(IntegrationConfigDTO payload) {
        this.kind = 0;
        this.payload = payload;
    }

    public ObjectRealmTransaction(SDKConfigDTO payload) {
        this.kind = 1;
        this.payload = payload;
    }

    public ObjectRealmTransaction(SchemeConfigDTO payload) {
        this.kind = 2;
        this.payload = payload;
    }

    public ObjectRealmTransaction(ArrayList payload) {
        this.kind = 3;
        this.payload = payload;
    }

    public ObjectRealmTransaction(SchemeManager payload) {
        this.kind = 4;
        this.payload = payload;
    }

    @Override
    public void a(p_2 realm) {
        switch (kind) {
            case 0:
                RealmManager.putIntegrationConfig((IntegrationConfigDTO) payload, realm);
                break;
            case 1:
                RealmManager.putSdkConfig((SDKConfigDTO) payload, realm);
                break;
            case 2:
                RealmManager.putSchemeConfig((SchemeConfigDTO) payload, realm);
                break;
            // Kind 3, from the list constructor, reaches this branch.
            default:
                RealmManager.putList((ArrayList) payload, realm);
                break;
        }
    }

    @Override
    public void run() {
        SchemeManager.completeSync((SchemeManager) payload);
    }
}

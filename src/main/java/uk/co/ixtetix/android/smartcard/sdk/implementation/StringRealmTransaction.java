/*
 * Deletes one stored config by its string key as a Realm transaction: kind 0 removes an
 * integration config and any other kind removes a scheme config.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import io.realm.Realm;

public final class StringRealmTransaction implements Realm.Transaction {
    // Selects which RealmManager operation is run with the key
    public final int kind;
    public final String key;

    public StringRealmTransaction(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final void execute(Realm realm) {
        // Both deletes go through the realm argument that execute receives.
        switch (kind) {
            case 0:
                RealmManager.removeIntegrationConfig(key, realm);
                break;
            default:
                RealmManager.removeSchemeConfig(key, realm);
                break;
        }
    }
}

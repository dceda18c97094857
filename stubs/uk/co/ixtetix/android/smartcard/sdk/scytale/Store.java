// Stand-in for the Scytale key store over the platform keystore (AndroidKeyStore is absent under
// Robolectric): key pairs generated with java.security, kept in memory per store name for the
// life of the process.
package uk.co.ixtetix.android.smartcard.sdk.scytale;

import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Store {

    private static final Map<String, Map<String, KeyPair>> STORES = new HashMap<>();

    private final Map<String, KeyPair> keys;

    public Store(Context context, String name, char[] password) {
        synchronized (STORES) {
            Map<String, KeyPair> store = STORES.get(name);
            if (store == null) {
                store = new HashMap<>();
                STORES.put(name, store);
            }
            keys = store;
        }
    }

    public KeyPair generateAsymmetricKey(KeyProps props) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(props.getKeyType());
            generator.initialize(props.getKeySize());
            KeyPair keyPair = generator.generateKeyPair();
            synchronized (keys) {
                keys.put(props.getAlias(), keyPair);
            }
            return keyPair;
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public KeyPair getAsymmetricKey(String alias, char[] password) {
        synchronized (keys) {
            return keys.get(alias);
        }
    }

    public void deleteKey(String alias) {
        synchronized (keys) {
            keys.remove(alias);
        }
    }
}

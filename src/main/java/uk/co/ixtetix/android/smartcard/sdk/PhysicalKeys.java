/*
 * Decrypts each key set's session key and MAC key with CertificateKeys and stores the pair under
 * its keySetVersion. A set that fails to decrypt is left out, and its only trace is
 * keysetLoadErrors being set. A null list gives no key sets.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeKeySet;

/**
 * A read script's secure channel key sets, decrypted with the instance's keystore key, by key set
 * version. keysetLoadErrors tells that a key set could not be decrypted.
 */
class PhysicalKeys {

    private final HashMap<Integer, byte[][]> keySets = new HashMap<>();
    boolean keysetLoadErrors = false;

    static PhysicalKeys create(Context context, String apiKey, List<HardwareTypeKeySet> keys) {
        PhysicalKeys physicalKeys = new PhysicalKeys();
        if (keys != null) {
            for (HardwareTypeKeySet keySet : keys) {
                try {
                    // Index 0 holds the session key and index 1 the MAC key. A repeated version
                    // replaces the earlier pair.
                    physicalKeys.keySets.put(keySet.keySetVersion, new byte[][]{
                            CertificateKeys.decryptWithKey(context, apiKey, keySet.sessionKey),
                            CertificateKeys.decryptWithKey(context, apiKey, keySet.macKey)});
                } catch (Exception ex) {
                    physicalKeys.keysetLoadErrors = true;
                }
            }
        }
        return physicalKeys;
    }

    boolean exists(int keySetVersion) {
        return keySets.containsKey(keySetVersion);
    }

    /**
     * Call exists first, because an absent version makes get return null and the indexing then
     * throws.
     */
    byte[] getSessionTDESKey(int keySetVersion) {
        return keySets.get(keySetVersion)[0];
    }

    byte[] getMACTDESKey(int keySetVersion) {
        return keySets.get(keySetVersion)[1];
    }
}

package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.scytale.Crypto;
import uk.co.ixtetix.android.smartcard.sdk.scytale.KeyProps;
import uk.co.ixtetix.android.smartcard.sdk.scytale.Store;

/**
 * Static helpers that keep RSA key pairs in a Store. Each key is found by an alias built from a
 * LoaderSDK string plus the caller's index.
 */
class CertificateKeys {
    /**
     * RSA key length in bits. createCrypto derives its block sizes from this, so changing it
     * affects both key generation and decryption.
     */
    static int keySize = 2048;

    /**
     * Pads the supplied string out to 64 bytes, filling the front with key bytes.
     * Strings of 64 characters are returned as they are, longer strings are truncated.
     */
    static byte[] padToKeyBytes(final String text) {
        // Null input gives null output, not a padded array.
        if (text == null) {
            return null;
        }

        if (text.length() == 64) {
            return text.getBytes();
        } else if (text.length() > 64) {
            final byte[] toBytes = text.substring(0, 64).getBytes();

            return toBytes;
        }

        // Build the key bytes used for padding
        final byte[] encryptionKey = LoaderSDK.getKeyBytes(6);
        final byte[] primaryKeyBytes = ByteUtils.stringToByteArray(LoaderSDK.getPrimaryKey());
        if (primaryKeyBytes != null) {
            // At most the first 8 bytes of the primary key overwrite the start of the key bytes.
            // With no primary key the key bytes are used as they are.
            final int primaryKeyBytesLength = primaryKeyBytes.length > 8 ? 8 : primaryKeyBytes.length;
            for (int c = 0; c < primaryKeyBytesLength; c++) {
                encryptionKey[c] = primaryKeyBytes[c];
            }
        }

        // Calculate how many bytes we will need to pad the byte array to reach the desired final length
        final int padLength = 64 - text.length();

        // Create a byte array of the desired final length
        final byte[] paddedBytes = new byte[64];

        // The text bytes placed after the padding
        final byte[] encryptionData = text.getBytes();

        int dataPos = 0;

        // Fill the padding with key bytes, then copy the text bytes after it
        for (int i = 0; i < padLength; i++) {
            // The key bytes must hold at least padLength entries. For example, a 10-character text
            // takes key bytes 0 to 53, then its own 10 bytes fill positions 54 to 63.
            paddedBytes[i] = encryptionKey[i];
        }
        for (int i = padLength; i < 64; i++) {
            paddedBytes[i] = encryptionData[dataPos];
            dataPos++;
        }


        return paddedBytes;
    }

    /**
     * Generates a key pair in the store for the given index (name) and returns its public key.
     *
     * @param context The context to open the keystore in.
     * @param index   The index (name) to use for the keys.
     * @return A base 64 string containing the public key.
     */
    static String getPublicKeyBase64(final Context context, final String index) {
        return ByteUtils.byteArrayToBase64(generatePublicKey(context, index));
    }

    /**
     * Deletes an RSA key pair at the given index (name)
     * in the store for the specified context.
     *
     * @param context The context to open the keystore in.
     * @param index   The index (name) to use for deleting the keys.
     */
    static void deleteKey(final Context context, final String index) {
        final Store keystore = openStore(context);
        // Builds the same alias as generatePublicKey and getKeyPair, so all three must build it
        // the same way.
        keystore.deleteKey(buildAlias(LoaderSDK.getString(4), index));
    }

    // Generates an RSA key pair in the store for the specified context.
    private static byte[] generatePublicKey(final Context context, final String index) {
        final Store keystore = openStore(context);

        // Create the needed date objects for creating the certificate
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 20 years ahead.
        end.add(Calendar.YEAR, 20);

        // The password comes from a different LoaderSDK string than the alias. getKeyPair must
        // pass the same pair to read the key back.
        final KeyProps props = new KeyProps.Builder()
                .setAlias(buildAlias(LoaderSDK.getString(4), index))
                .setPassword(buildAlias(LoaderSDK.getString(5), index).toCharArray())
                .setKeySize(keySize)
                .setKeyType("RSA")
                .setSerialNumber(BigInteger.ONE)
                .setSubject(new X500Principal("CN=" + LoaderSDK.getString(4) + " CA Certificate"))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setBlockModes("ECB")
                .setEncryptionPaddings("PKCS1Padding")
                .setSignatureAlgorithm("SHA256WithRSAEncryption")
                .build();

        final KeyPair keyPair = keystore.generateAsymmetricKey(props);

        final byte[] encoded = keyPair.getPublic().getEncoded();

        return encoded;
    }

    /**
     * Retrieves the RSA key pair at the given index (name) from the store.
     */
    private static KeyPair getKeyPair(final Context context, final String index) {
        final Store keystore = openStore(context);
        final KeyPair keyPair = keystore.getAsymmetricKey(buildAlias(LoaderSDK.getString(4), index), buildAlias(LoaderSDK.getString(5), index).toCharArray());

        return keyPair;
    }

    /**
     * Determines if the keystore contains a key pair with the given index (name).
     */
    static boolean hasKey(final Context context, final String index) {
        // Any non-null key pair counts as present. Each call opens the store afresh.
        return getKeyPair(context, index) != null;
    }


    /**
     * Decrypts data using the key pair at the specified index (name)
     * in the store for the specified context.
     *
     * @param context The context to use when fetching the key pair.
     * @param index   The index (name) to use for fetching the key pair.
     * @param base64  The base 64 string containing the encrypted data.
     * @return A byte array representing the decrypted data.
     */
    static byte[] decryptWithKey(final Context context, final String index, final String base64) {

        // Decrypt the incoming message using the private key
        final KeyPair keyPair = getKeyPair(context, index);
        final Crypto crypto = createCrypto();

        // Needs an existing key at index. With none, keyPair is null and getPrivate throws
        // NullPointerException.
        return crypto.decryptToBytes(base64, keyPair.getPrivate(), false);
    }


    private static Store openStore(final Context context) {
        // Every call opens a new Store with the same name and password strings from LoaderSDK.
        return new Store(context, LoaderSDK.getString(2), LoaderSDK.getString(3).toCharArray());
    }

    private static String buildAlias(final String name, final String index) {
        return name + index;
    }

    private static Crypto createCrypto() {
        // With keySize 2048 these are 245 and 256. The 11 bytes are the PKCS#1 v1.5 padding
        // overhead in each 256-byte RSA block.
        return new Crypto("RSA/ECB/PKCS1Padding", keySize / 8 - 11, keySize / 8);
    }
}

package uk.co.ixtetix.android.smartcard.sdk.scytale;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts in blocks with one cipher transformation: encryptBlockSize bytes of plain
 * text give decryptBlockSize bytes of cipher text (245 and 256 for 2048-bit RSA with PKCS#1).
 */
public class Crypto {
    private final String transformation;
    private final int decryptBlockSize;

    public Crypto(String transformation, int encryptBlockSize, int decryptBlockSize) {
        this.transformation = transformation;
        this.decryptBlockSize = decryptBlockSize;
    }

    /**
     * Decrypts base64 cipher text block by block. With useInitialisationVector the first block of
     * the data is the IV.
     */
    public byte[] decryptToBytes(String data, Key key, boolean useInitialisationVector) {
        try {
            byte[] cipherText = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(transformation);
            int offset = 0;
            if (useInitialisationVector) {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherText, 0, decryptBlockSize));
                offset = decryptBlockSize;
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (; offset < cipherText.length; offset += decryptBlockSize) {
                byte[] block = cipher.doFinal(cipherText, offset, Math.min(decryptBlockSize, cipherText.length - offset));
                plain.write(block, 0, block.length);
            }
            return plain.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException("Decryption failed.", ex);
        }
    }
}

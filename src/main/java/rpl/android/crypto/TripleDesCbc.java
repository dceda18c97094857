package rpl.android.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES in CBC mode without padding (the secure channel's cipher): data is a whole number of
 * 8-byte blocks, key is 24 bytes, iv is 8 bytes.
 */
public class TripleDesCbc
{
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] process(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException
    {
        return encrypt(data, key, iv);
    }
}

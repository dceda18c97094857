package rpl.android.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES in ECB mode without padding, with the first 8 bytes of key (a 24-byte triple DES key
 * gives its first part).
 */
public class SingleDes
{
    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return cipher.doFinal(data);
    }
}

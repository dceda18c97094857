/*
 * Computes a numeric one-time code from a shared key, a time in milliseconds and a card
 * identifier. generateCode counts five-second steps and writes the step as eight big-endian bytes
 * followed by the identifier's ASCII bytes. It signs that message with the named HMAC algorithm
 * and reduces four bytes picked by dynamic truncation to returnDigits digits.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Totp {
    /**
     * Indexed by returnDigits, so only 0 to 8 digits work; a larger value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER
            // 0 1  2   3    4     5      6       7        8
            = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private static byte[] hmac_sha(String crypto, byte[] keyBytes,
                                           byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            // An unknown algorithm name or an unusable key comes out as an unchecked exception.
            throw new UndeclaredThrowableException(gse);
        }
    }

    public static int generateCode(String smartcardIdentifier, byte[] key, long currentTime, int returnDigits, String crypto) {
        // Time step of five seconds
        long T 		   = currentTime / 5000;

        // For example, currentTime 12,345 gives step 2, so every time in the same five-second
        // window yields the same code.
        byte[] msg     = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(T).array();
        byte[] nonceArray = smartcardIdentifier.getBytes(StandardCharsets.US_ASCII);
        byte[] message = new byte[msg.length + nonceArray.length];
        System.arraycopy(msg, 0, message, 0, msg.length);
        System.arraycopy(nonceArray, 0, message, msg.length, nonceArray.length);

        byte[] hash    = hmac_sha(crypto, key, message);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // Masking the first byte with 0x7f clears the sign bit, so binary is non-negative and the
        // remainder below falls between 0 and 10^digits - 1.
        int binary =
                ((hash[offset ] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) <<  8) |
                        (hash[offset + 3] & 0xff);

        // Leading zeros are lost in the int, so a six-digit code 001234 comes back as 1234.
        return binary % DIGITS_POWER[returnDigits];
    }

}

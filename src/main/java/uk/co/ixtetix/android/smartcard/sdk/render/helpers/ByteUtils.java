package uk.co.ixtetix.android.smartcard.sdk.render.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("WeakerAccess")
public class ByteUtils {
    /**
     * Null and empty input both return null rather than an empty array.
     */
    public static byte[] base64StringToByteArray(String str) {
        if (TextUtils.isEmpty(str)) { return null; }
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * Only null gives null; an empty string decodes to an empty array and so returns "".
     */
    public static String base64StringToHexString(String str) {
        return str != null ? byteArrayToHexString(Base64.decode(str, Base64.DEFAULT)) : null;
    }

    private static String base64ToHexString(String str, String defValue) {
        if (TextUtils.isEmpty(str)) { return defValue; }
        String hex = byteArrayToHexString(Base64.decode(str, Base64.DEFAULT));
        return hex != null ? hex : defValue;
    }

    public static String base64StringToHexString(String str, String defValue) {
        return TextUtils.isEmpty(str) ? defValue : byteArrayToHexString(Base64.decode(str, Base64.DEFAULT)) == null ? defValue : byteArrayToHexString(Base64.decode(str, Base64.DEFAULT));
    }

    /**
     * The decoded bytes are turned into text with the platform default charset.
     */
    public static String base64ToString(String base64string) {
        byte[] data = new byte[0];
        try {
            data = Base64.decode(base64string.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) { }
        return new String(data);
    }

    public static boolean byteArrayContainsByteArray(byte[] baseBytes, byte[] searchBytes) {
        return indexOfbyteArrayInByteArray(baseBytes, searchBytes) > -1;
    }

    /**
     * Base64.DEFAULT adds a line break every 76 characters and a trailing newline; stringToBase64
     * uses NO_WRAP instead.
     */
    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        String hexString = "0123456789ABCDEF";
        char[] hexArray = hexString.toCharArray();
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255 so the shifts index the table correctly,
            // e.g. byte -1 becomes 0xFF and gives "FF", and 0x0A gives "0A". Output is upper case,
            // two chars per byte.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteArrayToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes);
    }

    /**
     * Converts a hex encoded string to a byte array.
     *
     * @param HexString a string encoding a byte array in hex
     * @return The byte array representation of the supplied string. If the string cannot be converted
     * to a byte array null will be returned.
     */
    public static byte[] hexStringToByteArray(String HexString) {
        // Null, empty and one-character input all fall through to return null.
        byte[] byteArray = null;

        //Only attempt a conversion if we have been passed some data.
        if (HexString != null && HexString.length() >= 2) {
            String cleanHex = HexString;
            int len = cleanHex.length();

            //Some hex strings have dashes between the bytes; remove these chars
            if (len > 2 && cleanHex.charAt(2) == '-') {
                cleanHex = cleanHex.replace("-", "");
                len = cleanHex.length();
            }

            //If we have an odd number of chars return null
            if (len % 2 == 1) {
                return null;
            }

            byteArray = new byte[len / 2];

            //Iterate first the hex encoded chars two by two and convert them to a byte
            for (int i = 0; i < len; i += 2) {
                // The first char gives the high nibble and the second the low, so "1F" is 0x10 +
                // 0x0F = 31.
                byteArray[i / 2] = (byte) ((Character.digit(cleanHex.charAt(i), 16) << 4) + Character.digit(cleanHex.charAt(i + 1), 16));
            }
        }

        return byteArray;
    }

    /**
     * Facility for deciding whether an array appears in another source, it returns the position the
     * contained array appears in the containing array.
     *
     * @param source   The array that may contain a sub array.
     * @param search   The sub array we are looking for
     * @return The index of the sub array inside the source array. Returns -1 if the sub array is not
     * inside the supplied source array.
     */
    public static int indexOfbyteArrayInByteArray(byte[] source, byte[] search) {
        //search for the search array inside the source array
        for (int i = 0; i <= source.length - search.length; i++) {
            //Do the two sub arrays elements match?
            boolean match = true;
            // An empty search array skips this loop and so matches at index 0.
            for (int j = 0; j < search.length; j++) {
                if (source[i + j] != search[j]) {
                    match = false;
                    break;
                }
            }

            //Are these arrays identical?
            if (match) {
                //return the index of the sub array in the source array
                return i;
            }
        }
        // Also reached straight away when search is longer than source, because the outer loop
        // bound is then negative.
        return -1;
    }

    /**
     * NO_WRAP keeps the result on one line, unlike byteArrayToBase64. The string is encoded with
     * the platform default charset.
     */
    public static String stringToBase64(String str) {
        return Base64.encodeToString(stringToByteArray(str), Base64.NO_WRAP);
    }

    public static byte[] stringToByteArray(String str) {
        return str == null ? null : str.getBytes();
    }
}

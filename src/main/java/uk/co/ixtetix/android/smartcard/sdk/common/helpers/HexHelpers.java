/*
 * Static conversions between hexadecimal text, decimal text, byte arrays and ints, with no shared
 * state apart from a constant lookup table.
 */
package uk.co.ixtetix.android.smartcard.sdk.common.helpers;

public class HexHelpers {

    /**
     * Accumulates base-16 digits from left to right without regard to case, so "1f" becomes "1F"
     * and gives 16*1+15 = 31.
     */
    public static int hex2decimal(String s) {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * Reads two hex characters per byte, high nibble first, so the string must have even length;
     * "0AFF" yields {0x0A, 0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String decimal2hex(int d) {
        String digits = "0123456789ABCDEF";
        // Zero is handled up front because the loop below would otherwise leave the string empty.
        if (d == 0) return "0";
        String hex = "";
        // Each round prepends the lowest remaining digit, so 255 gives "F" and then "FF".
        while (d > 0) {
            int digit = d % 16;
            hex = digits.charAt(digit) + hex;
            d = d / 16;
        }
        return hex;
    }

    /**
     * Joins each byte as a decimal value with single spaces, so {-1, 10} gives "255 10".
     */
    public static String BytesToDecimalString(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (int intz = 0; intz < bytes.length; intz++) {
            int intValue = Integer.valueOf(String.valueOf(bytes[intz]));
            // Show signed bytes as unsigned values
            if (intValue < 0) {
                intValue += 256;
            }
            String value = Integer.toString(intValue);
            if (output.length() != 0) output.append(" ");
            output.append(value);
        }
        return output.toString();
    }

    public static String BytesToString(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        String counter = "";
        for (int intz = 0; intz < bytes.length; intz++) {
            // Integer.toHexString sign-extends a negative byte, so -128 becomes "ffffff80";
            // stripping "ffffff" leaves "80", and single-digit results such as "a" are padded to
            // "0a".
            counter = Integer.toHexString(Integer.valueOf(String.valueOf(bytes[intz])));
            counter = counter.replace("ffffff", "");
            if (counter.length() == 1) {
                counter = "0" + counter;
            }
            if (output.length() != 0) output.append(" ");
            output.append(counter);
        }
        return output.toString();
    }

    public static String ConvertHexStringToAscii(String hex) {
        StringBuilder output = new StringBuilder();
        // Treats each pair of hex characters as one character code, so "4142" gives "AB".
        for (int intz = 0; intz < hex.length(); intz += 2) {
            String str = hex.substring(intz, intz + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Encodes at most length bytes of b as uppercase hex, two characters per byte, into a buffer
     * sized for exactly length bytes.
     */
    public static String getHexString(byte[] b, int length) {
        byte[] hexChars = new byte[length * 2];
        int charIndex = 0;
        int bytesCounted = 0;
        for (byte curByte : b) {
            if (bytesCounted < length) {
                bytesCounted++;
                int v = curByte & 0xFF;
                hexChars[charIndex++] = HEX_CHAR_TABLE[v >>> 4];
                hexChars[charIndex++] = HEX_CHAR_TABLE[v & 0x0F];
            } else break;
        }
        return new String(hexChars);
    }

    /**
     * Maps a nibble value from 0 to 15 to its ASCII hex digit.
     */
    private static final byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
            (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
    };

    /**
     * Reads the first four bytes as a little-endian int with bytes[0] lowest, so {1,0,0,0} gives 1
     * and {0,1,0,0} gives 256; the array needs at least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) |
                ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }

}

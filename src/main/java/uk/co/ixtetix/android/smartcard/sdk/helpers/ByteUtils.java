/*
 * Static helpers that convert between hex strings, Base64 text, raw bytes, Java strings and
 * bitmaps, plus a sub-array search. The methods share no state, and several of them return null,
 * an empty string or a caller-supplied default for null or empty input instead of throwing.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ByteUtils
{
	public static byte[] hexStringToByteArray(String hexString)
	{
		byte[] result = null;

		// Null input and strings shorter than two characters fall through and return null.
		if(hexString != null && hexString.length() >= 2)
		{
			// Could have hyphens in the string - if so, remove these
			int hexStringLength = hexString.length();

			// Hyphens are stripped only when the third character is one, so "0A-FF-10" becomes
			// "0AFF10".
			if(hexStringLength > 2 && hexString.charAt(2) == '-')
			{
				hexString = hexString.replace("-", "");
				hexStringLength = hexString.length();
			}

			// An odd number of characters cannot split into whole bytes, so null is returned
			// instead of a partial array.
			if(hexStringLength % 2 == 1)
			{
				return null;
			}

			result = new byte[hexStringLength / 2];

			for (int i = 0; i < hexStringLength; i += 2)
			{
				int x = (Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16);
				result[i / 2] = (byte)x;
			}
		}
		return result;
	}

	/**
	 * Masks each byte to the range 0..255 before splitting it into nibbles, so -1 becomes "FF" and
	 * 10 becomes "0A".
	 */
	public static String byteArrayToHexString(byte[] bytes)
	{
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

		char[] hexChars = new char[bytes.length * 2];
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++)
		{
			int decimalValue = bytes[byteIndex] & 0xFF;
			int charIndex = byteIndex * 2;
			hexChars[charIndex] = hexArray[decimalValue >>> 4];
			hexChars[charIndex + 1] = hexArray[decimalValue & 0x0F];
		}

		return new String(hexChars);
	}

	public static String stringToBase64(String stringToEncode)
	{
		byte[] in = stringToByteArray(stringToEncode);
		return Base64.encodeToString(in, Base64.NO_WRAP);
	}

	public static byte[] stringToByteArray(String s)
	{
		if(s == null)
		{
			return null;
		}
		// Encodes with the platform default charset.
		return s.getBytes();
	}

	/**
	 * The DEFAULT flag inserts line breaks into long output, unlike the NO_WRAP flag used by
	 * stringToBase64.
	 */
	public static String byteArrayToBase64(byte[] byteArray)
	{
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	public static String base64StringToHexString(String base64String)
	{
		if (base64String == null)
		{
			return null;
		}
		byte[] in = Base64.decode(base64String, Base64.DEFAULT);
		return byteArrayToHexString(in);
	}

	/**
	 * A null or empty input returns defaultValue before any decoding is attempted.
	 */
	public static String base64StringToHexString(String base64String, String defaultValue)
	{
		if (TextUtils.isEmpty(base64String))
		{
			return defaultValue;
		}
		byte[] in = Base64.decode(base64String, Base64.DEFAULT);
		String result = byteArrayToHexString(in);
		if(result == null)
		{
			result = defaultValue;
		}
		return result;
	}

	public static byte[] base64StringToByteArray(String base64String)
	{
		if (TextUtils.isEmpty(base64String))
		{
			return null;
		}
		byte[] in = Base64.decode(base64String, Base64.DEFAULT);
		return in;
	}

	/**
	 * Decodes Base64 and builds the string with the platform default charset.
	 */
	public static String base64ToString(String base64String)
	{
		byte[] decodedBytes;
		try
		{
			decodedBytes = Base64.decode(base64String.getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException ex)
		{
			decodedBytes = new byte[0];
		}
		return new String(decodedBytes);
	}

	public static String byteArrayToString(byte[] val)
	{
		if (val == null)
		{
			return "";
		}
		else
		{
			return new String(val);
		}
	}

	/**
	 * Null or empty input returns null without calling BitmapFactory; otherwise the result is
	 * whatever BitmapFactory decodes from the whole array.
	 */
	public static Bitmap byteArrayToBitmap(byte[] img)
	{
		if (img == null || img.length == 0)
		{
			return null;
		}
		else
		{
			return BitmapFactory.decodeByteArray(img, 0, img.length);
		}
	}

	/**
	 * True when match occurs anywhere in source.
	 */
	public static boolean byteArrayContainsByteArray(byte[] source, byte[] match)
	{
		return (indexOfbyteArrayInByteArray(source, match) > -1);
	}


	/**
	 * Tries each start offset at which match still fits and compares byte by byte, stopping at the
	 * first mismatch; {2,3} in {1,2,3} returns 1. An empty match returns 0, and a match longer
	 * than source returns -1 because the outer loop never runs.
	 */
	public static int indexOfbyteArrayInByteArray(byte[] source, byte[] match)
	{
		for (int a = 0; a < (source.length - match.length + 1); a++)
		{
			boolean found = true;
			for (int b = 0; b < match.length; b++)
			{
				if (source[ a + b ] != match[b])
				{
					found = false;
					break;
				}
			}
			if (found)
			{
				return a;
			}
		}
		return -1;
	}
}

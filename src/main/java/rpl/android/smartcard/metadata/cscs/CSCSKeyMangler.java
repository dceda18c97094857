package rpl.android.smartcard.metadata.cscs;

import quaveria.reader.sync.LoaderGSR;

/**
 * The CSCS applets' secure channel keys as 24-byte triple DES keys (K1 K2 K1), built from the
 * 16-byte keys the native loader holds (slot 6: session key, slot 7: MAC key).
 */
public class CSCSKeyMangler
{
	public static byte[] GetSessionTDESKey()
	{
		return toTDESKey(LoaderGSR.loaderInfo(6));
	}

	public static byte[] GetMACTDESKey()
	{
		return toTDESKey(LoaderGSR.loaderInfo(7));
	}

	private static byte[] toTDESKey(byte[] key)
	{
		byte[] tdesKey = new byte[24];
		System.arraycopy(key, 0, tdesKey, 0, 16);
		System.arraycopy(key, 0, tdesKey, 16, 8);
		return tdesKey;
	}
}

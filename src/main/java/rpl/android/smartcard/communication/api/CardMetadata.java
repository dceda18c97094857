/*
 * Holds one fixed eight-byte AID as a public static array.
 */
package rpl.android.smartcard.communication.api;

public class CardMetadata{

	public static byte[] CardManagerAID = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };
}

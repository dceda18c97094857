/*
 * Builds ApduCommandData instances for card commands, each setting the class, instruction,
 * parameter and length bytes plus any outgoing data. Most methods are fixed templates or place one
 * or two arguments into the header. Authentication_Stage2 instead derives session encryption and
 * MAC keys from a card response and two static keys, then produces a 16-byte authenticated
 * payload. No state is shared between calls.
 */
package rpl.android.smartcard.communication.commandhandler;

import rpl.android.crypto.TripleDesEcb;
import rpl.android.crypto.TripleDesCbc;
import rpl.android.smartcard.communication.api.ApduCommandData;

public class SmartCardCommandFactory {

	/**
	 * Response must hold at least 28 bytes and disconnected at least 8. Response is split into a
	 * 10-byte reply, two 2-byte counters, a 6-byte serial and an 8-byte MAC. encKey and macKey are
	 * the static 3DES keys from which the session keys are derived, and a failure during either
	 * derivation becomes an IllegalStateException.
	 */
	public static ApduCommandData Authentication_Stage2(byte[] disconnected, byte[] Response, byte[] encKey, byte[] macKey) {

		byte[] cardReply = new byte[10];
		byte[] initCounter = new byte[2];
		byte[] fullCounter = new byte[2];
		byte[] cardSerial = new byte[6];
		byte[] cardMac = new byte[8];

		System.arraycopy(Response, 0, cardReply, 0, 10);
		System.arraycopy(Response, 10, initCounter, 0, 2);
		System.arraycopy(Response, 12, fullCounter, 0, 2);
		System.arraycopy(Response, 14, cardSerial, 0, 6);
		System.arraycopy(Response, 20, cardMac, 0, 8);

		// Derivation block: two fixed bytes, then the 2-byte counter from Response offsets 12-13,
		// then twelve zero bytes. It is encrypted in CBC mode with an all-zero IV.
		byte[] plain = new byte[16];

		plain[0] = 0x01;
		plain[1] = (byte) 0x82;

		System.arraycopy(fullCounter, 0, plain, 2, 2);

		for (int i = 4; i < 16; ++i) {
			plain[i] = 0x00;
		}

		byte[] tempKey = null;

		try {
			tempKey = TripleDesCbc.encrypt(plain, encKey, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

		byte[] sessionEncKey = new byte[24];

		// The first 16 bytes of the result become a 24-byte 3DES key by repeating their first 8
		// bytes at the end, giving a K1 K2 K1 layout.
		System.arraycopy(tempKey, 0, sessionEncKey, 0, 16);
		System.arraycopy(tempKey, 0, sessionEncKey, 16, 8);

		// Only the second byte of the block changes, so the MAC session key is derived from macKey
		// with a different constant but the same counter.
		plain[1] = 0x01;

		tempKey = null;
		try {
			tempKey = TripleDesCbc.encrypt(plain, macKey, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

		byte[] sessionMacKey = new byte[24];

		System.arraycopy(tempKey, 0, sessionMacKey, 0, 16);
		System.arraycopy(tempKey, 0, sessionMacKey, 16, 8);

		plain = new byte[24];

		System.arraycopy(disconnected, 0, plain, 0, 8);
		System.arraycopy(fullCounter, 0, plain, 8, 2);
		System.arraycopy(cardSerial, 0, plain, 10, 6);

		byte[] pad = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 };

		System.arraycopy(pad, 0, plain, 16, 8);

		try {
			TripleDesCbc.encrypt(plain, sessionEncKey, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Payload block: counter (2) + card serial (6) + disconnected (8) + one padding block
		// starting with 0x80, 24 bytes in all. It is encrypted under the session encryption key,
		// and only the last 8-byte cipher block is kept as mackey; through CBC chaining, that
		// block depends on all three input blocks.
		byte[] enc = new byte[24];

		System.arraycopy(fullCounter, 0, enc, 0, 2);
		System.arraycopy(cardSerial, 0, enc, 2, 6);
		System.arraycopy(disconnected, 0, enc, 8, 8);
		System.arraycopy(pad, 0, enc, 16, 8);

		try {
			enc = TripleDesCbc.encrypt(enc, sessionEncKey, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		byte[] mackey = new byte[8];

		System.arraycopy(enc, 16, mackey, 0, 8);

		// MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC--MAC-

		byte[] mac = new byte[16];

		// Bytes 0-4 repeat the header of the command returned below (class, instruction, P1, P2,
		// and a length of 0x10 = 16). They are followed by the 8 bytes of mackey and the three
		// padding bytes 80 00 00, which fills exactly two 8-byte blocks.
		mac[0] = (byte) 0x84;
		mac[1] = (byte) 0x82;
		mac[2] = 0x01;
		mac[3] = 0x00;
		mac[4] = 0x10;

		System.arraycopy(mackey, 0, mac, 5, 8);

		mac[13] = (byte) 0x80;
		mac[14] = 0x00;
		mac[15] = 0x00;

		// the first 8 bytes of mac are encrypted to serve as the IV for the second block
		enc = new byte[8];
		System.arraycopy(mac, 0, enc, 0, 8);
		// ECB-encrypting block one and then CBC-encrypting block two with that result as IV gives
		// E(B2 xor E(B1)). This equals a 3DES CBC-MAC over both blocks with a zero IV.
		try {
			enc = TripleDesEcb.encrypt(enc, sessionMacKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// the last 8 bytes of mac form the second block
		byte[] tocrypt = new byte[8];
		System.arraycopy(mac, 8, tocrypt, 0, 8);

		byte[] solution = null;
		try {
			solution = TripleDesCbc.encrypt(tocrypt, sessionMacKey, enc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The outgoing data is mackey followed by the 8-byte MAC, 16 bytes in total, which matches
		// LengthIn and the 0x10 length byte inside the MACed header.
		byte[] finalTX = new byte[8 + 8];
		System.arraycopy(mackey, 0, finalTX, 0, 8);
		System.arraycopy(solution, 0, finalTX, 8, 8);

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x84;
		result.Instruction = (byte) 0x82;
		result.Parameter1 = (byte) 0x01;
		result.Parameter2 = (byte) 0;
		result.LengthIn = (byte) 16;
		result.TXData = finalTX;
		result.LengthExpected = (byte) 0x02;
		return result;
	}

	/**
	 * A fixed command with no outgoing data; LengthIn and TXData keep whatever ApduCommandData
	 * starts with.
	 */
	public static ApduCommandData DoGarbageCollect() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = 0x26;
		result.Parameter1 = 0x00;
		result.Parameter2 = 0x00;
		result.LengthExpected = 0x00;
		return result;

	}

	/**
	 * Differs from GetDatastoreStatus only in Parameter2 (0x02 here, 0x01 there). The datastore
	 * index goes in Parameter1, and neither command carries outgoing data.
	 */
	public static ApduCommandData GetDatastoreSize(byte datastoreIndex) {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0x83;
		result.Parameter1 = datastoreIndex;
		result.Parameter2 = 0x02;
		result.LengthIn = null;
		result.TXData = null;
		result.LengthExpected = 0x00;
		return result;
	}

	public static ApduCommandData GetDatastoreStatus(byte datastoreIndex) {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0x83;
		result.Parameter1 = datastoreIndex;
		result.Parameter2 = 0x01;
		result.LengthIn = null;
		result.TXData = null;
		result.LengthExpected = 0x00;
		return result;

	}

	/**
	 * Unlike the other commands without outgoing data, this one sets LengthIn to zero rather than
	 * null.
	 */
	public static ApduCommandData GetLastUpdatedDate() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0x86;
		result.Parameter1 = 0x01;
		result.Parameter2 = 0x00;
		result.LengthIn = 0x00;
		result.TXData = null;
		result.LengthExpected = 0x00;
		return result;

	}

	/**
	 * LengthIn is fixed at 8 whatever the challenge length, so callers must pass an 8-byte
	 * challenge for the length byte and the data to agree.
	 */
	public static ApduCommandData InitialiseUpdate(byte[] challenge) {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0x50;
		result.Parameter1 = (byte) 0x03;
		result.Parameter2 = 0x00;
		result.LengthIn = (byte) 8;
		result.TXData = challenge;
		result.LengthExpected = 0x00;
		return result;
	}

	public static ApduCommandData ReadAppletName() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = 0x24;
		result.Parameter1 = 0x00;
		result.Parameter2 = 0x00;
		result.LengthExpected = 0;
		return result;

	}

	public static ApduCommandData ReadCPLC() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0xCA;
		result.Parameter1 = (byte) 0x9F;
		result.Parameter2 = (byte) 0x7F;
		result.LengthExpected = 0;
		return result;
	}

	public static ApduCommandData ReadData(byte location, byte recordnumber) {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x80;
		result.Instruction = (byte) 0x81;
		result.Parameter1 = location;
		result.Parameter2 = recordnumber;
		result.LengthIn = null;
		result.TXData = null;
		result.LengthExpected = 0x00;
		return result;

	}

	public static ApduCommandData ResetCard() {

		// reset card simply selects the well known address of the card manager
		return SelectCardManagerImplicit();

	}

	/**
	 * LengthIn is the AID length cast to a byte. Lengths above 127 become negative bytes (200
	 * becomes -56, bit pattern 0xC8), and lengths of 256 or more wrap, so 256 gives 0.
	 */
	public static ApduCommandData SelectApplet(byte[] AppletAID) {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x00;
		result.Instruction = (byte) 0xA4;
		result.Parameter1 = (byte) 0x04;
		result.Parameter2 = 0x00;
		result.LengthIn = (byte) AppletAID.length;
		result.TXData = AppletAID;
		result.LengthExpected = 0;
		return result;
	}

	public static ApduCommandData SelectCardManager() {

		// select card manager simply selects the well known address of the card
		// manager
		return SelectCardManagerImplicit();

	}

	/**
	 * Shares SelectApplet's header but sets no LengthIn or TXData, so no AID is sent. ResetCard
	 * and SelectCardManager both return this same command.
	 */
	public static ApduCommandData SelectCardManagerImplicit() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x00;
		result.Instruction = (byte) 0xA4;
		result.Parameter1 = (byte) 0x04;
		result.Parameter2 = 0x00;
		result.LengthExpected = 0;
		return result;
	}

	/**
	 * Equivalent to SelectNextAppletByPrefix with a fixed 7-byte prefix. Parameter2 is 0x02,
	 * unlike the 0x00 used by the other select builders.
	 */
	public static ApduCommandData SelectNextApplet() {

		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x00;
		result.Instruction = (byte) 0xA4;
		result.Parameter1 = (byte) 0x04;
		result.Parameter2 = 0x02;
		byte[] data = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x75, 0x00, 0x01 };
		result.LengthIn = (byte) data.length;
		result.TXData = data;
		result.LengthExpected = 0;
		return result;
	}

	/**
	 * The caller's prefix array becomes TXData directly, and its length is cast to a byte as in
	 * SelectApplet.
	 */
	public static ApduCommandData SelectNextAppletByPrefix(byte[] prefix) {
		ApduCommandData result = new ApduCommandData();
		result.Class = (byte) 0x00;
		result.Instruction = (byte) 0xA4;
		result.Parameter1 = (byte) 0x04;
		result.Parameter2 = 0x02;
		result.LengthIn = (byte) prefix.length;
		result.TXData = prefix;
		result.LengthExpected = 0;
		return result;
	}

}

/*
 * Builds ISO 7816 SELECT commands: INS A4 with P1 04 selects by AID, and P2 02 asks for the next
 * occurrence. Both methods set the same header and differ only in the last byte of the seven-byte
 * AID.
 */
package rpl.android.smartcard.cscs;

import rpl.android.smartcard.communication.api.ApduCommandData;

class CSCSAppletCommandFactory {
	// SELECT by AID, next occurrence
	public static ApduCommandData SelectNextApplet() {
		ApduCommandData apdu = new ApduCommandData();
		apdu.Class = (byte) 0x00;
		apdu.Instruction = (byte) 0xA4;
		apdu.Parameter1 = (byte) 0x04; 
		apdu.Parameter2 = (byte) 0x02;
		// LengthIn equals the length of the AID in TXData.
		apdu.LengthIn = (byte) 0x07;
		apdu.TXData = new byte[] {(byte)0xA0,0x00,0x00,0x03,0x75,0x00,0x01};
		apdu.LengthExpected = (byte) 0x00;
		return apdu;
	}

	public static ApduCommandData SelectNextGreenApplet() {
		ApduCommandData apdu = new ApduCommandData();
		apdu.Class = (byte) 0x00;
		apdu.Instruction = (byte) 0xA4;
		apdu.Parameter1 = (byte) 0x04; 
		apdu.Parameter2 = (byte) 0x02;
		apdu.LengthIn = (byte) 0x07;
		apdu.TXData = new byte[] {(byte)0xA0,0x00,0x00,0x03,0x75,0x00,0x04};
		apdu.LengthExpected = (byte) 0x00;
		return apdu;
	}
}

/*
 * Holds the fields of one APDU command and its response bytes, and lays the command out as header,
 * optional Lc, data and Le.
 */
package rpl.android.smartcard.communication.api;

import java.io.ByteArrayOutputStream;

public class ApduCommandData {

	public int NumReturnBytes;
	public Byte Class;
	public Byte Instruction;
	public Byte Parameter1;
	public Byte Parameter2;
	public Byte LengthIn;
	public Byte LengthExpected;
	public byte[] TXData;
	public byte[] RXData;
	
	public byte[][] PositiveReturnValues;
	
	public ApduCommandData() {
		RXData = new byte[0];
		TXData = new byte[0];
	}
		
	/**
	 * Writes Class, Instruction, Parameter1 and Parameter2, then LengthIn only when it is
	 * non-null, then TXData, and LengthExpected last. The four header fields and LengthExpected
	 * must be non-null. Example: header 00 A4 04 00, LengthIn 08, eight data bytes and
	 * LengthExpected 00 give a 14-byte command.
	 */
	public byte[] GetCommand() {
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		byte[] temp1 = new byte[] { Class.byteValue() };
		output.write(temp1, 0, 1);
		
		byte[] temp2 = new byte[] { Instruction.byteValue() };
		output.write(temp2, 0, 1);
		
		byte[] temp3 = new byte[] { Parameter1.byteValue() };
		output.write(temp3, 0, 1);
		
		byte[] temp4 = new byte[] { Parameter2.byteValue() };
		output.write(temp4, 0, 1);
		
		if(LengthIn != null) {
			byte[] temp5 = new byte[] { LengthIn.byteValue() };
			output.write(temp5, 0, 1);
		}
		
		if(TXData != null) {
			output.write(TXData, 0, TXData.length);
		}
		
		byte[] temp6 = new byte[] { LengthExpected.byteValue() };
		output.write(temp6, 0, 1); 
		
		return output.toByteArray();
	}
}

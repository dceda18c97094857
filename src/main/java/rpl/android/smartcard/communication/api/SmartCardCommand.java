/*
 * Wraps one APDU together with session fields such as serial, message, command type and flags. It
 * offers two ways to judge the card's response and a byte encoding of the command.
 */
package rpl.android.smartcard.communication.api;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class SmartCardCommand {
	public ApduCommandData APDU;
	public byte[] SerialNumber;
	public Object JCopKeys;
	public String Message;	
	public boolean Done;	
	public String TransactionID;
	public SmartCardCommandType CommandType;
	public boolean RewindPoint;
	public boolean LeaveCardOpen;
	public boolean HaltOnError;

	public SmartCardCommand() {
		initialize();
	}
	
	public SmartCardCommand(String serial) {
		initialize();
	}
	
	public SmartCardCommand(byte[] serial) {
		initialize();
		this.SerialNumber = serial;
	}
	
	/**
	 * Every constructor runs this, so APDU is never null after construction. SerialNumber defaults
	 * to sixteen zero bytes unless the byte[] constructor replaces it.
	 */
	private void initialize() {
		APDU = new ApduCommandData();
        SerialNumber = new byte[16];
	}
	
	/**
	 * Needs at least two response bytes; with one or none it returns false.
	 */
	public boolean Success() throws SmartCardException {
		boolean success = false;
		
		if(APDU.RXData != null && APDU.RXData.length > 1) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			// compare the trailing two status bytes with 90 00
			byte[] temp1 = new byte[] { APDU.RXData[APDU.RXData.length - 2], APDU.RXData[APDU.RXData.length - 1]};
			output.write(temp1, 0, 2);			
			success = Arrays.toString(output.toByteArray()).equals(Arrays.toString(new byte[] {(byte) 0x90, 0x00}));
		}
		
        return success;
	}

	/**
	 * Takes the last NumReturnBytes of RXData and succeeds if they start with any
	 * PositiveReturnValues entry. For example, NumReturnBytes 2, RXData ending 90 00 and entry {90
	 * 00} give true. PositiveReturnValues must be set, and no entry may be longer than
	 * NumReturnBytes.
	 */
	public boolean WasSuccessful() {
		boolean Success = false;
		
		if (APDU.RXData.length >= APDU.NumReturnBytes) {
			
	    	byte[] rxBytes = new byte[APDU.NumReturnBytes];
	    	int index = 0;
	    	
	        for (int i = APDU.RXData.length - APDU.NumReturnBytes; i < APDU.RXData.length; i++) {
	        	rxBytes[index++] = APDU.RXData[i];
	        }
			
			for (int r = 0; r < APDU.PositiveReturnValues.length; r++) {
				
				boolean match = true;
				
				for (int i = 0; i < APDU.PositiveReturnValues[r].length; i++) {
					 if (rxBytes[i] != APDU.PositiveReturnValues[r][i]) {
						 match = false;
					 }	        	
				}
		        
		        if (match) {
		        	return true;
		        }							
			}
        }
				
		return Success;
	}
	
	public byte[] getAPDU() {
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		output.write(APDU.Class);
		output.write(APDU.Instruction);
		output.write(APDU.Parameter1);
		output.write(APDU.Parameter2);
		
		// ApduCommandData.GetCommand drops a null LengthIn; this method instead drops a zero
		// LengthIn and an empty TXData.
		if(APDU.LengthIn != 0) {
			output.write(APDU.LengthIn);
		}
		
		if(APDU.TXData != null && APDU.TXData.length > 0) {
			output.write(APDU.TXData, 0, APDU.TXData.length);
		}
		
		output.write(APDU.LengthExpected);
		
		byte[] returnBytes = output.toByteArray();
		
		return returnBytes;
	}
		
}

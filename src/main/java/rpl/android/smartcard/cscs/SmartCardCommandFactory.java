/*
 * Builds ApduCommandData objects for the card. Each static method fills in the class, instruction,
 * P1 and P2 bytes, the outgoing length and data, and the expected length, then returns the command
 * for the caller to send. Parameterised builders copy caller values into P1, P2 or the data field
 * with a narrowing cast to byte. Authentication has a required order: InitialiseUpdate is sent
 * with an 8-byte host challenge, then that same challenge and the card's response go to
 * Authentication_Stage2, which derives session keys, checks the card's cryptogram and builds the
 * authenticating command.
 */
package rpl.android.smartcard.cscs;

import rpl.android.smartcard.communication.api.ApduCommandData;
import rpl.android.crypto.SingleDes;
import rpl.android.crypto.TripleDesCbc;
import java.security.MessageDigest;

public class SmartCardCommandFactory
{
	/**
	 * The data length is parameters.length cast to byte, so arrays longer than 127 bytes give a
	 * negative LengthIn and arrays longer than 255 wrap. A null array throws NullPointerException.
	 */
	public static ApduCommandData SelectApplet(byte[] parameters)
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = 0x00;
		command.Instruction = (byte)0xA4;
		command.Parameter1 = 0x04;
		command.Parameter2 = 0x00;
		command.LengthIn = (byte)parameters.length;
		command.TXData = parameters;
		command.LengthExpected = 0x00;
		return command;
	}
	
	public static ApduCommandData SelectCardManager()
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = 0x00;
		command.Instruction = (byte)0xA4;
		command.Parameter1 = 0x04;
		command.Parameter2 = 0x00;
		command.LengthIn = 0x08;
		command.TXData = new byte[] { (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };
		command.LengthExpected = 0x00;
		return command;
	}
	
	/**
	 * Sets no LengthIn or TXData. ReadMiFareID and ReadAppletName below build the same data-less
	 * shape with other class and instruction bytes.
	 */
	public static ApduCommandData ReadCPLC()
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0xCA;
		command.Parameter1 = (byte)0x9F;
		command.Parameter2 = (byte)0x7F;		
		command.LengthExpected = 0;
		return command;
	}
	
	public static ApduCommandData ReadMiFareID()
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0xFF;
		command.Instruction = (byte)0xCA;
		command.Parameter1 = (byte)0x00;
		command.Parameter2 = (byte)0x00;		
		command.LengthExpected = 0;
		return command;
	}
	
	public static ApduCommandData ResetCard()
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = 0x00;
		command.Instruction = (byte)0xA4;
		command.Parameter1 = (byte)0x04;
		command.Parameter2 = (byte)0x00;
		command.LengthIn = (byte)0x07;
		command.TXData = new byte[] { (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00 };
		command.LengthExpected = (byte)0x00;
		return command;
	}
	
	public static ApduCommandData ReadAppletName()
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0x24;
		command.Parameter1 = (byte)0x00;
		command.Parameter2 = (byte)0x00;
		command.LengthExpected = 0;
		return command;
	}
	
	/**
	 * LengthIn is fixed at 8, so hostChallenge must be exactly 8 bytes. Authentication_Stage2 also
	 * copies 8 bytes of it into both cryptogram inputs.
	 */
	public static ApduCommandData InitialiseUpdate(byte[] hostChallenge)
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0x50;
		command.Parameter1 = (byte)0x03;
		command.Parameter2 = (byte)0x00;
		command.LengthIn = (byte)0x08;
		command.TXData = hostChallenge;
		command.LengthExpected = (byte)0x00;
		return command;
	}
	
	/**
	 * Only the low 8 bits of id reach P1, so 257 becomes 1. P2 = 1 tells this request apart from
	 * GetDatastoreSize, which sends the same instruction with P2 = 2, and 0x0C asks for 12
	 * response bytes.
	 */
	public static ApduCommandData GetDatastoreStatus(int id)
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0x83;
		command.Parameter1 = (byte)id;
		command.Parameter2 = (byte)1;
		command.LengthIn = null;
		command.TXData = null;
		command.LengthExpected = (byte)0x0C;
		return command;
	}
	
	public static ApduCommandData GetDatastoreSize(byte id)
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0x83;
		command.Parameter1 = id;
		command.Parameter2 = (byte)2;
		command.LengthIn = null;
		command.TXData = null;
		command.LengthExpected = (byte)0x00;
		return command;
	}
	
	/**
	 * Reads initUpdateResponse as fixed slices: 10 bytes of diversification data, 2 of key info, 2
	 * of counter, 6 of card challenge and 8 of cryptogram. It therefore needs at least 28 bytes,
	 * or arraycopy throws. encData and macData serve as the keys that derive the two session keys.
	 */
	public static ApduCommandData Authentication_Stage2(byte[] hostChallenge, byte[] initUpdateResponse, byte[] encData, byte[] macData)
	{
		byte[] keyDiversificationData = new byte[10];
		byte[] keyInfo = new byte[2];
		byte[] seqNewCounter = new byte[2];
		byte[] seqNewCardChallenge = new byte[6];
		byte[] seqNewCardCryptogram = new byte[8];
		
		System.arraycopy(initUpdateResponse, 0, keyDiversificationData, 0, 10);
		System.arraycopy(initUpdateResponse, 10, keyInfo, 0, 2);
		System.arraycopy(initUpdateResponse, 12, seqNewCounter, 0, 2);
		System.arraycopy(initUpdateResponse, 14, seqNewCardChallenge, 0, 6);
		System.arraycopy(initUpdateResponse, 20, seqNewCardCryptogram, 0, 8);
		
		// Session key derivation data: constant followed by the sequence counter, zero padded
		byte[] derivationData = new byte[16];
		derivationData[0] = 0x01;
		derivationData[1] = (byte)0x82;
		System.arraycopy(seqNewCounter, 0, derivationData, 2, 2);
		for (int i = 4; i < 16; i++)
			derivationData[i] = 0x00;
				
		byte[] tempKey = null;
		byte[] initVector = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		try 
		{
			// Encrypts the 16-byte derivation block under encData with a zero IV to get the
			// session encryption key. A failure is rethrown unchecked, so no command is ever built
			// with a missing key.
			tempKey = TripleDesCbc.encrypt(derivationData, encData, initVector);
		} 
		catch (Exception e1) {
			throw new IllegalStateException(e1);
		}
		
		// Expand the 16 byte key to a 24 byte triple DES key
		byte[] sessionEncryptionKey = new byte[24];
		// Halves K1 K2 become K1 K2 K1: bytes 0-15 are copied first, then bytes 0-7 again at
		// offset 16.
		System.arraycopy(tempKey, 0, sessionEncryptionKey, 0, 16);
		System.arraycopy(tempKey, 0, sessionEncryptionKey, 16, 8);
		
		// Only the second constant byte changes, to 0x01, and the counter stays in bytes 2-3, so
		// the MAC key comes from the same counter under macData.
		derivationData[1] = 0x01;
		
		tempKey = null;
		try {
			tempKey = TripleDesCbc.encrypt(derivationData, macData, initVector);
		} 
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		
		byte[] sessionMacKey = new byte[24];
		System.arraycopy(tempKey, 0, sessionMacKey, 0, 16);
		System.arraycopy(tempKey, 0, sessionMacKey, 16, 8);
		
		// The card cryptogram input is laid out as the host challenge at 0-7, the counter at 8-9,
		// the card challenge at 10-15, then the 0x80-and-zeros pad at 16-23. This gives three
		// 8-byte CBC blocks.
		byte[] cardCryptogramCombo = new byte[24];
		System.arraycopy(hostChallenge, 0, cardCryptogramCombo, 0, 8);
		System.arraycopy(seqNewCounter, 0, cardCryptogramCombo, 8, 2);
		System.arraycopy(seqNewCardChallenge, 0, cardCryptogramCombo, 10, 6);		
		
		byte[] pad = new byte[]{ (byte)0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		System.arraycopy(pad, 0, cardCryptogramCombo, 16, 8);
		
		try {
			cardCryptogramCombo = TripleDesCbc.encrypt(cardCryptogramCombo, sessionEncryptionKey, initVector);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The card cryptogram is the last block of the encrypted data and must match the one the card returned
		byte[] cardCryptogram = new byte[8];
		System.arraycopy(cardCryptogramCombo, 16, cardCryptogram, 0, 8);
		if (!MessageDigest.isEqual(cardCryptogram, seqNewCardCryptogram))
			throw new SecurityException("Card cryptogram does not match");
		
		// The host cryptogram input swaps the order: the counter and card challenge fill bytes
		// 0-7, the host challenge fills 8-15 and the pad fills 16-23.
		byte[] hostCryptogramCombo = new byte[24];
		System.arraycopy(seqNewCounter, 0, hostCryptogramCombo, 0, 2);
		System.arraycopy(seqNewCardChallenge, 0, hostCryptogramCombo, 2, 6);
		System.arraycopy(hostChallenge, 0, hostCryptogramCombo, 8, 8);
		System.arraycopy(pad, 0, hostCryptogramCombo, 16, 8);
		
		try {
			hostCryptogramCombo = TripleDesCbc.encrypt(hostCryptogramCombo, sessionEncryptionKey, initVector);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The host cryptogram is the last block of the encrypted data
		byte[] hostCryptogram = new byte[8];
		System.arraycopy(hostCryptogramCombo, 16, hostCryptogram, 0, 8);
		
		// Command header plus host cryptogram, padded, used to compute the C-MAC
		byte[] macOneStepData = new byte[16];
		// Bytes 0-4 repeat the header of the command built below: class 0x84, instruction 0x82, P1
		// 0x01, P2 0x00 and length 0x10 = 16. Changing that header or the data length means
		// changing these bytes too.
		macOneStepData[0] = (byte)0x84;
		macOneStepData[1] = (byte)0x82;
		macOneStepData[2] = (byte)0x01;
		macOneStepData[3] = (byte)0x00;
		macOneStepData[4] = (byte)0x10;
		System.arraycopy(hostCryptogram, 0, macOneStepData, 5, 8);
		macOneStepData[13] = (byte)0x80;
		macOneStepData[14] = 0x00;
		macOneStepData[15] = 0x00;
		
		byte[] leftOneStepData = new byte[8];
		System.arraycopy(macOneStepData, 0, leftOneStepData, 0, 8);
		try {
			// The MAC is chained. Block one is DES-encrypted with sessionMacKey, and that result
			// becomes the IV for triple-DES encrypting block two, so encryptedMac is the final
			// 8-byte chain value.
			leftOneStepData = SingleDes.encrypt(leftOneStepData, sessionMacKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] encryptedL = new byte[8];
		System.arraycopy(macOneStepData, 8, encryptedL, 0, 8);
		byte[] encryptedMac = null;
		try {
			encryptedMac = TripleDesCbc.encrypt(encryptedL, sessionMacKey, leftOneStepData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] data = new byte[16];
		System.arraycopy(hostCryptogram, 0, data, 0, 8);
		System.arraycopy(encryptedMac, 0, data, 8, 8);
		
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x84;
		command.Instruction = (byte)0x82;
		command.Parameter1 = (byte)0x01;
		command.Parameter2 = (byte)0x00;
		command.LengthIn = (byte)data.length;
		command.TXData = data;
		command.LengthExpected = (byte)0x02;
		return command;
	}
	
	public static ApduCommandData ReadData(byte datastore, byte applet)
	{
		ApduCommandData command = new ApduCommandData();
		command.Class = (byte)0x80;
		command.Instruction = (byte)0x81;
		command.Parameter1 = datastore;
		command.Parameter2 = applet;
		command.LengthIn = null;
    	command.TXData = null;
		command.LengthExpected = 0x00;
		return command;
	}
}

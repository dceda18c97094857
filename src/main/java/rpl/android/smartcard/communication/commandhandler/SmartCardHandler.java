/*
 * Drives an Android IsoDep NFC connection to a smart card: it connects, selects applets, runs a
 * two-stage authentication, and reads applet data, datastore status, card production data and a
 * last-updated time. Every exchange goes through _smartCard.transceive. Most replies are judged by
 * Success, which accepts only a trailing 90 00 status word and throws on replies shorter than two
 * bytes. Connect must run before GetATR, because it fills the historical bytes that GetATR copies.
 */
package rpl.android.smartcard.communication.commandhandler;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import rpl.android.crypto.TripleDesCbc;
import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.DataStore;
import rpl.android.smartcard.communication.api.DataStoreMetadata;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.util.HexHelpers;

public class SmartCardHandler
{
    protected IsoDep _smartCard;
    /**
     * Eight random bytes sent in the first authentication stage. Authenticate replaces them on
     * every call, then reuses the same value for the cryptogram check and for stage two.
     */
    protected byte[] _hostChallenge;
    private final SecureRandom _random = new SecureRandom();
    /**
     * Set by Connect; until then it is null and GetATR fails.
     */
    private byte[] historicalBytes;
    /**
     * Milliseconds since the epoch, read as GMT and set by ReadCPLC. It stays null until a date
     * has been parsed.
     */
    private Long lastUpdated;
    private String serialNumber;
    
    public SmartCardHandler(IsoDep isoDep)
    {
    	_smartCard = isoDep;
        _hostChallenge = new byte[8];
        _random.nextBytes(_hostChallenge);
       	// Timeout in milliseconds for each transceive call.
       	_smartCard.setTimeout(10000);
    }
	
    /**
     * Counts the data bytes before the first zero byte, ignoring the two trailing status bytes;
     * callers use the count as the number of blocks to read. A zero advances the index by 101,
     * which ends the scan unless more than 100 bytes follow it. Example: {0x05, 0x07, 0x00, 0x00,
     * 0x90, 0x00} counts 2.
     */
    private int countDataBytes(byte[] input)
    {
    	int counter = 0;
		for(int i = 0; i < (input.length - 2); i++) //status bytes are excluded.
		{
			if(input[i] == (byte)0x00)
			{
				i = i + 100;
			}
			else
			{
				counter++;
			}
		}
		return counter;
    }
    
    /**
     * Builds a 16-byte block of 01 82, then the two sequence-counter bytes at offset 12 of the
     * stage-one reply, then twelve zeros. It encrypts the block with 3DES-CBC under the given
     * static key and a zero IV to get the session key.
     */
    private byte[] deriveSessionKey(byte[] response, byte[] sessionKey)
    {
        byte[] enc_data = new byte[16];
        byte[] res = null;
        byte[] seq_counter = new byte[2];

        enc_data[0] = (byte)0x01;
        enc_data[1] = (byte)0x82;

        System.arraycopy(response, 12, seq_counter, 0, 2);
        System.arraycopy(seq_counter, 0, enc_data, 2, 2);

        for(int i=4; i<16; i++)
        {
            enc_data[i] = (byte)0x00;
        }

        try
        {
            res = TripleDesCbc.encrypt(enc_data, sessionKey, new byte[] {0,0,0,0,0,0,0,0});
        } 
        catch (Exception e)
        {
            // A crypto failure is rethrown unchecked, and Authenticate's surrounding catch wraps
            // it as a stage-one error.
            throw new IllegalStateException("Session key derivation failed", e);
        }

        byte[] decKey = new byte[24];

        // The 16-byte result is stretched to a 24-byte key laid out as K1 K2 K1, repeating the
        // first 8 bytes at the end.
        System.arraycopy(res, 0, decKey, 0, 16);
        System.arraycopy(res, 0, decKey, 16, 8);

        return decKey;
    }
    
    public byte[] GetATR()
    {
    	// Prefixes the fixed byte 0x81 to the historical bytes, so a 10-byte history gives an
    	// 11-byte result.
    	byte[] atr = new byte[historicalBytes.length + 1];
    	
    	atr[0] = (byte) 0x81;
    	System.arraycopy(historicalBytes, 0, atr, 1, historicalBytes.length);
    	
    	return atr;
    }
    
    public Long GetLastUpdated()
    {
    	return lastUpdated;
    }
    
    public String GetSerialNo()
    {
    	return serialNumber;
    }
    
    /**
     * Reads the status of all XML and photo datastores
     * @return sorted list of datastore statuses
     * @throws SmartCardException 
     */
    public List<DataStore> GetStatus(AppletMetadata appletMetadata) throws SmartCardException
    {
    	byte[] response = null;
    	
    	try 
    	{
    		// XML stores are queried before photo stores, but the final sort using DataStore's own
    		// ordering decides the order returned. A store whose reply is not 90 00 is left out,
    		// while a reply shorter than two bytes makes Success throw and aborts the whole call.
    		List<DataStore> dataStatuses = new ArrayList<DataStore>();
    		
    		for(DataStoreMetadata store : appletMetadata.XmlDataStores)
    		{
    			//get status
				response = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreStatus((byte)store.ID).GetCommand());
				//process response
				if (Success(response))
				{
						dataStatuses.add(new DataStore(store.ID, null, response));
				}
    		}

    		
    		for(DataStoreMetadata store : appletMetadata.PhotoDataStores)
    		{
    			//get status
				response = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreStatus((byte)store.ID).GetCommand());
				//process response
				if (Success(response))
				{
					dataStatuses.add(new DataStore(store.ID, null, response));
				}
    		}
    		
    		Collections.sort(dataStatuses);
    		return dataStatuses;
			
		} 
    	catch (IOException e) 
		{
    		throw new SmartCardException("Error reading datastore status", e);
		}
    }
    
    /**
     * Checks if smart card is physically connected
     * @return boolean
     * @throws SmartCardException 
     */
    public boolean IsConnected() throws SmartCardException
    {
    	try
    	{					
    		return _smartCard.isConnected();
    	}
    	catch(Exception io)
    	{
    		throw new SmartCardException("Error getting SmartCard connected status", io);
    	}
    }

    /**
     * Returns the raw reply including its status word with no status check, so callers must
     * inspect it. When the card is not connected it throws instead of sending.
     */
    public byte[] ProcessAPDU(byte[] commandToProcess) throws SmartCardException
    {    	
	    if(!_smartCard.isConnected())
	    {
	    	throw new SmartCardException("Card not Connected", null);
	    }
	    
	    try
		{
	    	return _smartCard.transceive(commandToProcess);
		}
		catch(IOException io)
		{
			throw new SmartCardException("Unable to Process APDU", io);
		}	
    }
    
    /**
     * Reads the lastUpdatedDate and CPLC of smart card. Serial no is formed of parts anyway so combined here.
     * @throws SmartCardException 
     */
    public void ReadCPLC() throws SmartCardException
    {    	
    	byte[] response = null;
    	
    	// When the card is not connected this does nothing, and serialNumber and lastUpdated keep
    	// their values.
    	if (_smartCard.isConnected())
    	{
    		try 
    		{
    			response = _smartCard.transceive(SmartCardCommandFactory.SelectCardManager().GetCommand());
    			// CPLC is read only after the card manager select returns 90 00.
    			if (Success(response))
    			{
			    	response = _smartCard.transceive(SmartCardCommandFactory.ReadCPLC().GetCommand());
					if (Success(response))
					{
						String serial = HexHelpers.BytesToString(response).replace(" ", "");
						// The serial is spliced from the spaces-removed hex text at character
						// ranges 6–14, 26–46 and 62–66, giving 32 characters. The text must reach
						// at least 66 characters or substring throws.
						serialNumber = serial.substring(6, 14) + serial.substring(26, 46) + serial.substring(62, 66);
					}
		    	}
			} 
    		catch (IOException e) 
			{
    			throw new SmartCardException("Error reading card serial", e);
			}

    		try 
    		{
    			// The date is requested whether or not the serial read succeeded.
    			response = _smartCard.transceive(SmartCardCommandFactory.GetLastUpdatedDate().GetCommand());
				if (Success(response))
				{
					// The first two bytes form one hex number for the year, and each later byte
					// gives one field, so a month byte 0x0C parses as 12.
					int year = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[0], response[1] }).replace(" ", ""), 16);
					int month = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[2] }).replace(" ", ""), 16);
					int date = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[3] }).replace(" ", ""), 16);
					int hour = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[4] }).replace(" ", ""), 16);
					int min = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[5] }).replace(" ", ""), 16);
					int sec = Integer.parseInt(HexHelpers.BytesToString(new byte[] { response[6] }).replace(" ", ""), 16);
					
					// Each field is left-padded to two digits by taking the tail of "00" plus the
					// value, e.g. month 3 gives "003".substring(1) = "03", so the string fits
					// yyyyMMddHHmmss.
					String datestring = "" + year
						+ ("00" + String.valueOf(month)).substring(String.valueOf(month).length())
						+ ("00" + String.valueOf(date)).substring(String.valueOf(date).length())
						+ ("00" + String.valueOf(hour)).substring(String.valueOf(hour).length())
						+ ("00" + String.valueOf(min)).substring(String.valueOf(min).length())
						+ ("00" + String.valueOf(sec)).substring(String.valueOf(sec).length());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
					

					try
					{
						lastUpdated = dateFormat.parse(datestring).getTime();
					}
					catch (ParseException e)
					{
						// A date that will not parse is only printed, so lastUpdated keeps its
						// previous value and no exception leaves the method.
						e.printStackTrace();
					}
				}
			} 
    		catch (IOException e) 
			{
    			throw new SmartCardException("Error reading last updated date", e);
			}
    	}
    }
    
    public AppletData ReadData(AppletMetadata appletMetadata) throws SmartCardException
    {    	
    	byte[] response = null;

    	try 
    	{
    		AppletData appletData = new AppletData();
    		List<DataStore> xmlStores = new ArrayList<DataStore>();
    		List<DataStore> photoStores = new ArrayList<DataStore>();

    		//get applet name.
    		try 
    		{
    			// The applet name is read first. A reply other than 90 00 throws a
    			// SmartCardException, which the IOException handler below does not catch.
    			response = _smartCard.transceive(SmartCardCommandFactory.ReadAppletName().GetCommand());

    			if (Success(response))
    			{
    				ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
    				// The name excludes the trailing two status bytes.
    				bos.write(response, 0, (response.length - 2));
    				appletData.AppletName = bos.toByteArray();
    			}
    			else
    			{
    				throw new SmartCardException("Error reading Applet Name", null);
    			}
    		} 
    		catch (IOException e) 
    		{
    			throw new SmartCardException ("Error reading Applet Name", e);
    		}
    		
    		for(DataStoreMetadata store : appletMetadata.XmlDataStores)
    		{
    			// store.Length is only the starting capacity; the buffer grows if the store holds
    			// more.
    			ByteArrayOutputStream bos = new ByteArrayOutputStream(store.Length);
    			
    			//get size
				response = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreSize((byte)store.ID).GetCommand());
				
				// The size reply is not status-checked. Its count of bytes before the first zero
				// sets how many numbered blocks are read, starting at block 0.
				int size = countDataBytes(response);

				//read store
				for(int i = 0; i < size; i++)
				{
					response = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte)store.ID,(byte)i).GetCommand());
					//process response
					if (Success(response))
					{
						// Each block's data, minus its status word, is appended in block order, so
						// the store's bytes are the blocks joined end to end.
						bos.write(response, 0, (response.length - 2));
					}
					else
					{
						throw new SmartCardException("Error reading XML Data", null);					
					}
				}
				xmlStores.add(new DataStore(store.ID,(bos.toByteArray())));
				
    		}
    		
    		appletData.XmlDataList = xmlStores;
    		
    		for(DataStoreMetadata store : appletMetadata.PhotoDataStores)
    		{
    			ByteArrayOutputStream bos = new ByteArrayOutputStream(store.Length);

    			//get size
				response = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreSize((byte)store.ID).GetCommand());

				int size = countDataBytes(response);

				//read store
				for(int i = 0; i < size; i++)
				{
					response = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte)store.ID,(byte)i).GetCommand());
					//process response
					if (Success(response))
					{
						bos.write(response, 0, (response.length - 2));
					}
					else
					{
						throw new SmartCardException("Error reading Photo Data", null);		
					}
				}
				photoStores.add(new DataStore(store.ID,(bos.toByteArray())));
    		}
    		
    		appletData.PhotoDataList = photoStores;
    		
    		return appletData;
    		
		} 
    	catch (IOException e) 
		{
    		throw new SmartCardException("Error reading Card Data", e);
		}
    }

    public boolean ResetCard() throws SmartCardException
    {
    	byte[] response = null;
    	
    	if(_smartCard.isConnected())
	    {
		    try
			{
		    	response = _smartCard.transceive(SmartCardCommandFactory.ResetCard().GetCommand());
		    	// When connected, a reset reply other than 90 00 throws, so this method returns
		    	// true or throws. It returns false only when the card is not connected.
		    	if(!Success(response))
		    	{
		    		throw new SmartCardException("Error resetting SmartCard", null);
				}
			}
			catch(IOException io)
			{
				throw new SmartCardException("Error resetting SmartCard", io);
			}
		    return Success(response);
	    }
    	return false;
    }
    
    /**
     * Connects to the SmartCard.
     * @return boolean
     * @throws SmartCardException
     */
    public boolean Connect() throws SmartCardException
    {
    	try{
    		_smartCard.connect();
    		// Historical bytes are captured here for GetATR; a failed connect throws before they
    		// are set.
    		historicalBytes = _smartCard.getHistoricalBytes();
    	}
    	catch (IOException io)
    	{
    		throw new SmartCardException("Unable to Connect to SmartCard", io);
    	}

    	return _smartCard.isConnected();
    }
    
    /**
     * Selects an applet based on the passed AppletID
     * @return boolean
     * @throws SmartCardException
     */
    public boolean SelectApplet(AppletMetadata appletMetadata) throws SmartCardException
    {
    	byte[] response = null;
    	
	    // Returns whether the select reply ends in 90 00. Not being connected also gives false,
	    // without sending anything.
	    if(_smartCard.isConnected())
	    {		    	
		    try
			{
		    	response = _smartCard.transceive(SmartCardCommandFactory.SelectApplet(appletMetadata.AID).GetCommand());
			}
			catch(IOException io)
			{
				throw new SmartCardException("Error selecting " + appletMetadata.Name + " applet ", io);
			}
		    return Success(response);
	    }
	    
	    return false;
    }
    
      /**
     * Selects the next 3rd Party Applet
     * @return boolean
     * @throws SmartCardException
     */
    public boolean SelectNextThirdPartyApplet() throws SmartCardException
    {
    	byte[] response = null;
    	
	    if(_smartCard.isConnected())
	    {		    	
		    try
			{
		    	response = _smartCard.transceive(SmartCardCommandFactory.SelectNextApplet().GetCommand());
			}
			catch(IOException io)
			{
				throw new SmartCardException("Error selecting 3rd Party Applet", io);
			}
		    return Success(response);
	    }
	    
	    return false;
    }
    /**
     * Selects the next applet matching the AID prefix
     * @return boolean
     * @throws SmartCardException
     */
    public boolean SelectNextAppletByPrefix(AppletMetadata appletMetadata) throws SmartCardException
    {
    	byte[] response = null;
    	
	    if(_smartCard.isConnected())
	    {		    	
		    try
			{
		    	// An IOException here is reported with the same third-party message as
		    	// SelectNextThirdPartyApplet.
		    	response = _smartCard.transceive(SmartCardCommandFactory.SelectNextAppletByPrefix(appletMetadata.AID).GetCommand());
			}
			catch(IOException io)
			{
				throw new SmartCardException("Error selecting 3rd Party Applet", io);
			}
		    return Success(response);
	    }
	    
	    return false;
    }
    
    /**
     * Does Authentication Stage 1 & 2 if Stage 1 is successful.
     * @return boolean
     * @throws SmartCardException
     */
    public boolean Authenticate(AppletMetadata appletMetadata) throws SmartCardException
	{
    	boolean success = false;    	
	    byte[] stage1Response = null;
	    byte[] stage2Response = null;
	    
	    if(_smartCard.isConnected())
	    {
	    	try
	    	{
	    		// A fresh challenge is drawn for each attempt. Stage two reuses this same value,
	    		// so it must not change between the two stages.
	    		_random.nextBytes(_hostChallenge);
		    	stage1Response = _smartCard.transceive(SmartCardCommandFactory.InitialiseUpdate(_hostChallenge).GetCommand());

	    		if (Success(stage1Response))
	    		{
			    	try
			    	{		    		
			    		byte[] keyDiversification= new byte[10];
			    		byte[] keyInfo= new byte[2];
			    		byte[] seqCount= new byte[2];
			    		byte[] cardChallenge= new byte[6];
			    		byte[] cardCryptogram= new byte[8];

			    	    // The stage-one reply is split into key diversification (10 bytes), key
			    	    // info (2), sequence counter (2), card challenge (6) and card cryptogram
			    	    // (8 at offset 20). It must hold at least 28 bytes, or the copy throws and
			    	    // is reported as a stage-one error.
			    	    System.arraycopy(stage1Response, 0, keyDiversification, 0, 10);
			    	    System.arraycopy(stage1Response, 10, keyInfo, 0, 2);
			    	    System.arraycopy(stage1Response, 12, seqCount, 0, 2);
			    	    System.arraycopy(stage1Response, 14, cardChallenge, 0, 6);
			    	    System.arraycopy(stage1Response, 20, cardCryptogram, 0, 8); //start from 20 not 14
			    	    
			    	    //VERIFY CARD CRYPTOGRAM
			    	    byte[] cardenc_data = new byte[24];
			    	    byte[] cardres = null;

			    	    byte[] macPad = new byte[] {(byte)0x80,(byte)0x00,(byte)0x00,(byte)0x00,
			    	                                (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};

			    	    // The card cryptogram is checked by packing the host challenge, sequence
			    	    // counter, card challenge and the 80 00 padding into 24 bytes. These are
			    	    // encrypted with 3DES-CBC under the derived session key and a zero IV, and
			    	    // the last 8 ciphertext bytes are compared with the card's value.
			    	    System.arraycopy(_hostChallenge, 0, cardenc_data, 0, 8);
			    	    System.arraycopy(seqCount, 0, cardenc_data, 8, 2);
			    	    System.arraycopy(cardChallenge, 0, cardenc_data, 10, 6);
			    	    System.arraycopy(macPad, 0, cardenc_data, 16, 8);


			    	    cardres = TripleDesCbc.encrypt(cardenc_data, deriveSessionKey(stage1Response, appletMetadata.SessionTDESKey), new byte[] {0,0,0,0,0,0,0,0});

			    	    byte cryptThrowaway[] = new byte[8];
			    	    System.arraycopy(cardres, 16, cryptThrowaway, 0, 8);

			    	    if (!(Arrays.equals(cardCryptogram, cryptThrowaway)))
			    	    {
			    	    	// A mismatch is wrapped by the catch below as a stage-one error, so
			    	    	// stage two is never sent.
			    	    	throw new Exception("Cryptogram mismatch");
			    	    }			    		
					} 
			    	catch (Exception e) 
					{
			    		throw new SmartCardException("Error Authentication Stage 1", e);
					}

			    	try 
			    	{
						// Stage two is built from the same host challenge and stage-one reply,
						// plus the session and MAC keys. Its status word decides the result.
						stage2Response = _smartCard.transceive(SmartCardCommandFactory.Authentication_Stage2(_hostChallenge, stage1Response, appletMetadata.SessionTDESKey, appletMetadata.MACTDesKey).GetCommand());
					} 
			    	catch (IOException e) 
					{
						throw new SmartCardException("Error Authentication Stage 2", e);
					}
			    	success = Success(stage2Response);
	    		}
	    	} 
	    	catch (IOException e) 
	    	{
				throw new SmartCardException("Error Initialising Update", e);
			}
	    }
	    // False is returned when the card is not connected or when the stage-one reply is not 90
	    // 00.
	    return success;
	}

    /**
     * Checks the response for the SW (90 00) - Success
     * @return boolean
     * @throws SmartCardException
     */
    protected boolean Success(byte[] response) throws SmartCardException
    {
    	// Only the last two bytes count, e.g. {0x01, 0x90, 0x00} is success and {0x6A, 0x82} is
    	// not. Null or a reply shorter than two bytes throws instead of returning false.
    	if( response != null && response.length > 1 )
		{
			byte[] s = new byte[2];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
			s[0] = response[response.length-2];
			s[1] = response[response.length-1];
			baos.write(s, 0, 2);
			if(Arrays.toString(baos.toByteArray()).equals(Arrays.toString(new byte[]{(byte)0x90,(byte)0x00})))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			throw new SmartCardException("Error processing response from card");
		}
    }
    
    /**
     * 
     * Method to garbage collect the SmartCard
     * 
     * @return boolean
     * @throws SmartCardException 
     */
    public boolean DoGarbageCollect() throws SmartCardException
    {
    	byte[] response = null;    	
    	if(_smartCard.isConnected())
	    {
		    try
			{
               	response = _smartCard.transceive(SmartCardCommandFactory.DoGarbageCollect().GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error collecting garbage ", e);
			}
               	// Returns whether the garbage-collect reply ends in 90 00, or false when the card
               	// is not connected.
               	return Success(response);
	    }
    	return false;
    }
}

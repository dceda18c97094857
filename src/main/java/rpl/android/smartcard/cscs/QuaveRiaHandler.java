package rpl.android.smartcard.cscs;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

import rpl.android.smartcard.communication.api.ApduCommandData;
import rpl.android.crypto.TripleDesCbc;
import rpl.android.util.HexHelpers;

public class QuaveRiaHandler
{
	//Hardware
	protected IsoDep _smartCard;

	//Key management
	protected byte[] _hostChallenge;
	protected byte[] _sessionTDESKey;
	protected byte[] _kmac;
	private boolean _isAuthenticated;

	//Card data
	private String _serialNo;
	private byte[] _cplc;
	@SuppressWarnings("unused")
	private byte[] _miFareID;
	private int _xmlCheckSum;
	private int _imageCheckSum;
	private byte[] _historicalBytes;

	//Additional Data
	private byte[] _xmlData;
	private byte[] _imageData;
	private byte[] _schemaData;
	private ArrayList<ThirdPartyApplet> _thirdPartyApplets;

	public QuaveRiaHandler(IsoDep smartCard)
	{
		_smartCard = smartCard;

		//Random host challenge
		_hostChallenge = new byte[8];
		new SecureRandom().nextBytes(_hostChallenge);

		//Get session and MAC TDES keys
		_sessionTDESKey = KeyMangler.GetSessionTDESKey();
		_kmac = KeyMangler.GetMACTDESKey();

		//Set authenticated to false
		_isAuthenticated = false;

		//Set timeout
		_smartCard.setTimeout(10000);
	}

	//Static method to get XML Tag value
	private static String GetXMLTagValue(String reportXML, String xmlTag, boolean attributeTag)
	{
			String returnvalue = null;
			try
			{
				String startTag ="<" + xmlTag + ">";
				String endTag = "</" + xmlTag + ">";
				if(attributeTag) { endTag = "</>"; }

				if(reportXML.indexOf(startTag) == -1)
				{
					returnvalue = "";
				}
				else
				{
					int tagstart = reportXML.indexOf(startTag) + startTag.length();
					int tagend = reportXML.indexOf(endTag, tagstart);

					returnvalue = reportXML.substring(tagstart, tagend);
				}
			}
			catch (java.lang.Exception ex)
			{
			}
			return returnvalue;
	}

	//Generic APDU processor
	public ApduCommandData ProcessAPDU(ApduCommandData apdu) throws IOException {
		byte[] response = _smartCard.transceive(apdu.GetCommand());
		apdu.RXData = response;
		return apdu;
	}

	protected boolean Success(byte[] responseApdu) throws SmartCardException
	{
		//Is the response from the card valid?
		if (!     (responseApdu != null && responseApdu.length > 1))
		{
			//No - throw exception
			throw new SmartCardException("Error processing response from card");
		}

		//Yes - check the final two bytes - 90 00 = success, if found return true, otherwise return false
		ByteArrayBuffer last2Buffer = new ByteArrayBuffer(2);

		last2Buffer.append(new byte[] { responseApdu[responseApdu.length -2] , responseApdu[responseApdu.length -1]}, 0, 2);
		String last2 = Arrays.toString(last2Buffer.toByteArray());
		String check = Arrays.toString(new byte[] { (byte) 0x90, (byte) 0x00 });
		if (last2.toString().equals(check.toString()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	//Getters and simple methods
	public String getSerialNo()
	{
		return _serialNo;
	}

	public byte[] getCPLC()
	{
		return _cplc;
	}

	public int getXmlDataCheckSum()
	{
		return _xmlCheckSum;
	}

	public int getImageCheckSum()
	{
		return _imageCheckSum;
	}

	public String getATRString()
	{
		byte[] buffer = new byte[_historicalBytes.length + 1];
		buffer[0] = (byte) 0x81;
		System.arraycopy(_historicalBytes, 0, buffer, 1, _historicalBytes.length);

		return HexHelpers.BytesToString(buffer);
	}

	public String getATR_DECIMAL()
	{
		byte[] buffer = new byte[_historicalBytes.length + 1];
		buffer[0] = (byte) 0x81;
		System.arraycopy(_historicalBytes, 0, buffer, 1, _historicalBytes.length);

		return HexHelpers.BytesToDecimalString(buffer);
	}

	public byte[] getATR()
	{
		byte[] buffer = new byte[_historicalBytes.length + 1];
		buffer[0] = (byte) 0x81;
		System.arraycopy(_historicalBytes, 0, buffer, 1, _historicalBytes.length);
		return buffer;
	}

	public String getATR_HEX()
	{
		String ATR_HEX = HexHelpers.getHexString(_historicalBytes,_historicalBytes.length) ;
		return ATR_HEX;
	}

	public String getATR_ASCII()
	{
		String ATR_HEX = HexHelpers.getHexString(_historicalBytes,_historicalBytes.length) ;
		String ATR_ASCII = HexHelpers.ConvertHexStringToAscii(ATR_HEX);
		return ATR_ASCII;
	}

	//Smartcard methods
	public byte[] ProcessAPDU(byte[] commandapdu) throws SmartCardException
	{

		if (_smartCard.isConnected())
		{
				try {
					return _smartCard.transceive(commandapdu);
				} catch (IOException e) {
					throw new SmartCardException("Unable to Process APDU", e);
				}
			}
			else
			{
				throw new SmartCardException("Card not Connected",null);
			}

	}

	public boolean Connect() throws SmartCardException
	{
		try {
			_smartCard.connect();
			//Historical bytes should contain the ATR of a usable smartcard
			_historicalBytes = _smartCard.getHistoricalBytes();
		} catch (IOException e) {
			throw new SmartCardException("Unable to Connect to Smartcard", e);
		}
		return _smartCard.isConnected();
	}

	public boolean Close() throws SmartCardException
	{
		try {
			_smartCard.close();
		} catch (IOException e) {
			throw new SmartCardException("Error closing Smartcard", e);
		}
		return _smartCard.isConnected();
	}

	public boolean IsConnected() throws SmartCardException
	{
		try
		{
			return _smartCard.isConnected();
		}
		catch(Exception ex)
		{
			throw new SmartCardException("Error getting Smartcard connected status", ex);
		}
	}

	//Third party applet data
	public void ReadThirdPartyAppletData() throws SmartCardException
	{
		int blocks = 0;
		ByteArrayBuffer nameBuffer = new ByteArrayBuffer(2048);
		ByteArrayBuffer xmlBuffer = new ByteArrayBuffer(2048);
        ByteArrayBuffer schemaBuffer = new ByteArrayBuffer(2048);

		//Is the card authenticated?
		if (_isAuthenticated == false)
		{
			//No - throw an exception
			throw new SmartCardException("Unable to read data - card not authenticated");
		}

		if (_smartCard.isConnected())
		{
			//Read the applet name
			try
			{
				byte[] xmlResponse = _smartCard.transceive(SmartCardCommandFactory.ReadAppletName().GetCommand());
				if (!Success(xmlResponse))
				{
					throw new SmartCardException("Error reading Applet Name", null);
				}
				nameBuffer.append(xmlResponse, 0, xmlResponse.length - 2);
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error reading Applet Name", e);
			}
			
			//get applet size
			try
			{
				byte[] xmlResponse = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreSize((byte) 0).GetCommand());
				blocks = UsedBlocks(xmlResponse);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			
			for (int i = 0; i < blocks; i++)
			{
				//Send a read data APDU command and process response
				try
				{
					byte block = (byte) i;
					byte[] xmlResponse = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte) 0, block).GetCommand());
					if (xmlResponse.length - 2 == 0)
					{
						// last block reached
						i = 100;
					}

					if (!Success(xmlResponse))
					{
						throw new SmartCardException("Error reading XML Data", null);
					}
					xmlBuffer.append(xmlResponse, 0, xmlResponse.length - 2);
				}
				catch (IOException e)
				{
					throw new SmartCardException("Error reading XML Data", e);
				}
			}

			ThirdPartyApplet appletData = new ThirdPartyApplet();
			appletData.AppletName = nameBuffer.toByteArray();
			appletData.XmlData = xmlBuffer.toByteArray();
	        _thirdPartyApplets.add(appletData);
		}
	}
	
	//Counts the non-zero bytes before the first zero byte
	private int UsedBlocks(byte[] applet)
	{
		int blocksUsed = 0;
		for (int x = 0; x < applet.length - 2; x++)
		{
			if (applet[x]!=0)
			{
				blocksUsed++;
			} else {
				x+=100;
			}
		}
		return blocksUsed;
	}

	//Smartcard methods and APDU
	public boolean ResetCard() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Send the reset card APDU and get the response
			byte[] response;
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.ResetCard().GetCommand());
				if (!Success(response))
				{
					throw new SmartCardException("Error resetting SmartCard", null);
				}
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error resetting SmartCard", e);
			}
			success = Success(response);
		}
		return success;
	}

	public boolean SelectCSCSApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Send the select applet command and get the response
			byte[] response;
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.SelectApplet(new byte[] {}).GetCommand());
				if (!Success(response))
				{
					throw new SmartCardException("Error selecting CSCS Applet", null);
				}
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error selecting CSCS Applet", e);
			}

			success = Success(response);
		}
		return success;
	}
	
	public boolean SelectNTDBApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Send the select applet command and get the response
			byte[] response = null;
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.SelectApplet(new byte[] {}).GetCommand());
			}
			catch (IOException e)
			{
			}

			success = Success(response);
		}
		return success;
	}
	

	public boolean SelectNextApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Send the select applet command and get the response
			byte[] response;
			try
			{
				response = _smartCard.transceive(CSCSAppletCommandFactory.SelectNextApplet().GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error selecting 3rd Party Applet", e);
			}

			success = Success(response);
		}
		return success;
	}

	public boolean SelectGreenApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Send the select green card APDU and get the response
			byte[] response;
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.SelectApplet(new byte[] {}).GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error selecting Green Applet", e);
			}

			success = Success(response);
		}
		return success;
	}

	public boolean SelectNextGreenApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			byte[] response;
			try
			{
				response = _smartCard.transceive(CSCSAppletCommandFactory.SelectNextGreenApplet().GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error selecting next Green Applet", e);
			}

			success = Success(response);
		}
		return success;
	}

	public boolean AuthenticateGreenApplet() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			byte[] response;
			//GProInitialiseUpdate
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.InitialiseUpdate(_hostChallenge).GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error Initialising Update", e);
			}
			if (Success(response))
			{
				try
				{
					response = _smartCard.transceive(SmartCardCommandFactory.Authentication_Stage2(_hostChallenge, response, _sessionTDESKey, _kmac).GetCommand());
				}
				catch (IOException e)
				{
					throw new SmartCardException("Error Authentication Stage 2", e);
				}
				if (Success(response))
				{
					_isAuthenticated = true;
				}
			}
			success = Success(response);
		}   
		return success;
	}
	
	public boolean Authenticate() throws SmartCardException
	{
		boolean success = false;
		if (_smartCard.isConnected())
		{
			//Perform the authentication steps
			byte[] response;
			//GProInitialiseUpdate
			try
			{
				response = _smartCard.transceive(SmartCardCommandFactory.InitialiseUpdate(_hostChallenge).GetCommand());
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error Initialising Update", e);
			}
			if (Success(response))
			{
				//send first part of mutual authentication
				try
				{
					//Extract card data
					byte[] card_data = new byte[10];
					byte[] key_diversification = new byte[2];
					byte[] key_infomation = new byte[2];
					byte[] card_challenge = new byte[6];
					byte[] card_cryptogram = new byte[8];
					System.arraycopy(response, 0, card_data, 0, 10);
					System.arraycopy(response, 10, key_diversification, 0, 2);
					System.arraycopy(response, 12, key_infomation, 0, 2);
					System.arraycopy(response, 14, card_challenge, 0, 6);
					System.arraycopy(response, 20, card_cryptogram, 0, 8);

					byte[] padding = new byte[] {(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

					byte[] data = new byte[24];
					System.arraycopy(_hostChallenge, 0, data, 0, 8);
					System.arraycopy(key_infomation, 0, data, 8, 2);
					System.arraycopy(card_challenge, 0, data, 10, 6);
					System.arraycopy(padding, 0, data, 16, 8);

					byte[] stepone = TripleDesCbc.process(data,GenerateSENCSessionKey(response),new byte[] {0,0,0,0,0,0,0,0});

					//Extract calculated card cryptogram
					byte[] calculated_card_cryptogram = new byte[8];
					System.arraycopy(stepone, 16, calculated_card_cryptogram, 0, 8);

					if (!Arrays.equals(card_cryptogram, calculated_card_cryptogram))
					{
						throw new Exception("Cryptogram mismatch");
					}
				}
				catch (Exception e)
				{
					throw new SmartCardException("Error Authentication Stage 1", e);
				}

				//Part two of mutual authentication
				try
				{
					response = _smartCard.transceive(SmartCardCommandFactory.Authentication_Stage2(_hostChallenge, response, _sessionTDESKey, _kmac).GetCommand());
				}
				catch (IOException e)
				{
					throw new SmartCardException("Error Authentication Stage 2", e);
				}
				if (Success(response))
				{
					_isAuthenticated = true;
				}
			}
			success = Success(response);
		}

		return success;
	}

	private byte[] GenerateSENCSessionKey(byte[] response)
	{
		byte[] initUpdateSessionData = new byte[16];
		//SENC Diversification prefix
		initUpdateSessionData[0] = 0x01;
		initUpdateSessionData[1] = (byte) 0x82;

		//append sequence number
		byte[] sequenceNumber = new byte[2];
		System.arraycopy(response, 12, sequenceNumber, 0, 2);
		System.arraycopy(sequenceNumber, 0, initUpdateSessionData, 2, 2);

		//append zero bytes
		for (int i = 4; i < 16; i++)
		{
			initUpdateSessionData[i] = 0;
		}
		//now encrypt the 16 byte initupdatesession data to get a 24 byte secure session key
		byte[] viewpsk = null;
		try
		{
			viewpsk = TripleDesCbc.process(initUpdateSessionData,_sessionTDESKey, new byte[] {0,0,0,0,0,0,0,0});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		byte[] securesessionkey = new byte[24];
		System.arraycopy(viewpsk, 0, securesessionkey, 0, 16);
		System.arraycopy(viewpsk, 0, securesessionkey, 16, 8);
		return securesessionkey;
	}

	//Card data
	public void ReadData() throws SmartCardException
	{
		ByteArrayBuffer xmlBuffer = new ByteArrayBuffer(2048);
		ByteArrayBuffer imageBuffer = new ByteArrayBuffer(2048);
        ByteArrayBuffer schemaBuffer = new ByteArrayBuffer(2048);
		ByteArrayBuffer nameBuffer = new ByteArrayBuffer(2048);
        _thirdPartyApplets = new ArrayList<ThirdPartyApplet>(0);

		//Is the card authenticated?
		if (_isAuthenticated)
		{
			if (_smartCard.isConnected())
			{
				//First we get the applet name
				try
				{
					byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadAppletName().GetCommand());
					if (!Success(response))
					{
						throw new SmartCardException("Error reading Applet Name", null);
					}
					nameBuffer.append(response, 0, response.length - 2);
				}
				catch (IOException e)
				{
					throw new SmartCardException("Error reading Applet Name", e);
				}
				
				//Then we iterate through the 16 XML data blocks
				for (int i = 0; i < 16; i++)
				{
					//Send a read data APDU command and process response
					try
					{
						byte block = (byte) i;
						byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte)0,block).GetCommand());
						if (!Success(response))
						{
							throw new SmartCardException("Error reading XML Data", null);
						}
						xmlBuffer.append(response, 0, response.length - 2);
					}
					catch (IOException e)
					{
						throw new SmartCardException("Error reading XML Data", e);
					}
				}

				//Then we iterate through the 16 Image data blocks
				for (int i = 0; i < 16; i++)
				{
					//Send a read data APDU command and process response
					try
					{
						byte block = (byte) i;
						byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte) 1, block).GetCommand());

						if (!Success(response))
						{
							throw new SmartCardException("Error reading Image Data", null);
						}
						imageBuffer.append(response, 0, response.length - 2);
					}
					catch (IOException e)
					{
						throw new SmartCardException("Error reading Image Data", e);
					}
				}
				
				//Then we iterate through the 8 XML Schema data blocks
				for (int i = 0; i < 8; i++)
				{
					//Send a read data APDU command and process response
					try
					{
						byte block = (byte) i;
						byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadData((byte) 2, block).GetCommand());

						if (!Success(response))
						{
							throw new SmartCardException("Error reading Schema Data", null);
						}
						schemaBuffer.append(response, 0, response.length - 2);
					}
					catch (IOException e)
					{
						throw new SmartCardException("Error reading Schema Data", e);
					}
				}
				
				// Now load into data bytes
				_xmlData = xmlBuffer.toByteArray();
				_imageData = imageBuffer.toByteArray();
				_schemaData = schemaBuffer.toByteArray();
			}
		}
		else
		{
			//No - throw an exception
			throw new SmartCardException("Unable to read data - card not authenticated");
		}
	}

	public QuaveRiaData GetData() throws SmartCardException
	{
		return QuaveRiaDataFactory.CreateQuaveRiaData(_xmlData, _imageData,_schemaData, _serialNo, _xmlCheckSum, _imageCheckSum, _thirdPartyApplets);
		}

	public void ReadMiFareID() throws SmartCardException
	{
		if (_smartCard.isConnected())
		{
			try
			{
				byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadMiFareID().GetCommand());
				if (Success(response))
				{
					_miFareID = response;
				}
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error reading MiFareID", e);
			}
		}
	}

	public void ReadCPLC() throws SmartCardException
	{
		if (_smartCard.isConnected())
		{
			try
			{
				byte[] selectResponse = _smartCard.transceive(SmartCardCommandFactory.SelectCardManager().GetCommand());
				if (Success(selectResponse))
				{
					byte[] response = _smartCard.transceive(SmartCardCommandFactory.ReadCPLC().GetCommand());
					if (Success(response))
					{
						_cplc = response;
						String cplcString = HexHelpers.BytesToString(response).replace(" ", "");
						String serialno = cplcString.substring(6, 14) + cplcString.substring(26, 46) + cplcString.substring(62, 66);
						_serialNo = serialno;
					}
				}
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error reading CPLC", e);
			}
		}
	}

	public void GetCheckSums() throws SmartCardException
	{
		_xmlCheckSum = GetDataStoreCheckSum(0); //Get XML Data check sum
        _imageCheckSum = GetDataStoreCheckSum(1); //Get Image Data check sum
	}

	private int GetDataStoreCheckSum(int datastore) throws SmartCardException
	{
		int checkSum = 0;
		if (_smartCard.isConnected())
		{
			try
			{
				byte[] response = _smartCard.transceive(SmartCardCommandFactory.GetDatastoreStatus(datastore).GetCommand());
				if (Success(response))
				{
					ByteArrayBuffer byteBuffer = new ByteArrayBuffer(100);
					byteBuffer.append(response, 8, 2);
					String checksumstring = HexHelpers.BytesToString(byteBuffer.toByteArray());
					checksumstring = checksumstring.replace(" ", "");
					checkSum = Integer.valueOf(checksumstring, 16);
				}
				else
				{
					throw new SmartCardException("Error getting datastore " + String.valueOf(datastore) + " status",null);
				}
			}
			catch (IOException e)
			{
				throw new SmartCardException("Error getting datastore " + String.valueOf(datastore) + " status",e);
			}
			catch (Exception ex)
			{
				throw new SmartCardException("Error getting datastore " + String.valueOf(datastore) + " status",ex);
			}
		}
		return checkSum;
	}


	private static class KeyMangler
	{
		// ***********************************************************
		// Application configuration items
		// ***********************************************************

		//All keys in one byte[]
		private static byte[] allKeys = new byte[] {};

		//numbers used to retrieve key data
		private static byte[] keyKeys = new byte[] {};

		// ***********************************************************
		// End of application configuration items
		// ***********************************************************

		public static byte[] GetSessionKey()
		{
			//Create a byte[] to hold the SessionKey
			byte[] sessionKey = new byte[16];

			//Copy in the 1st 6 byte value in allKeys starting at keyKeys[0]
			System.arraycopy(allKeys, keyKeys[0], sessionKey, 0, 6);

			//Copy in the 2nd 6 byte value in allKeys starting at keyKeys[1]
			System.arraycopy(allKeys, keyKeys[1], sessionKey, 6, 6);

			//Copy in the 3rd 4 byte value in allKeys starting at keyKeys[2]
			System.arraycopy(allKeys, keyKeys[2], sessionKey, 12, 4);

			//return the assembled key
			return sessionKey;

		}

		public static byte[] GetMACKey()
		{
			//Create a byte[] to hold the MAC
			byte[] macKey = new byte[16];

			//Copy in the 1st 4 byte value in allKeys starting at keyKeys[3]
			System.arraycopy(allKeys, keyKeys[3], macKey, 0, 4);

			//Copy in the 2nd 6 byte value in allKeys starting at keyKeys[4]
			System.arraycopy(allKeys, keyKeys[4], macKey, 4, 6);

			//Copy in the 3rd 6 byte value in allKeys starting at keyKeys[5]
			System.arraycopy(allKeys, keyKeys[5], macKey, 10, 6);

			//return the assembled key
			return macKey;
		}

		public static byte[] GetDataKey()
		{
			//Create a byte[] to hold the data key
			byte[] dataKey = new byte[16];

			//Copy in the 1st 6 byte value starting at keyKeys[6]
			System.arraycopy(allKeys, keyKeys[6], dataKey, 0, 6);

			//Copy in the 2nd 4 byte value starting at keyKeys[7]
			System.arraycopy(allKeys, keyKeys[7], dataKey, 6, 4);

			//Copy in the 3rd 6 byte value starting at keyKeys[8]
			System.arraycopy(allKeys, keyKeys[8], dataKey, 10, 6);

			//return the assembled key
			return dataKey;
		}

		public static byte[] GetSessionTDESKey()
		{
			//Create a byte[] to hold the TDES key
			byte[] tdesKey = new byte[24];

			//Copy session key to the 1st 16 bytes
			System.arraycopy(GetSessionKey(), 0, tdesKey, 0, 16);

			//Copy the 1st 8 bytes of the session key to the last 8 bytes
			System.arraycopy(GetSessionKey(), 0, tdesKey, 16, 8);

			//return the assembled key
			return tdesKey;
		}

		public static byte[] GetMACTDESKey()
		{
			//Create a byte[] to hold the TDES key
			byte[] tdesKey = new byte[24];

			//Copy MAC key to the 1st 16 bytes
			System.arraycopy(GetMACKey(), 0, tdesKey, 0, 16);

			//Copy the 1st 8 bytes of the MAC key to the last 8 bytes
			System.arraycopy(GetMACKey(), 0, tdesKey, 16, 8);

			//return the assembled key
			return tdesKey;

		}

		public static byte[] GetDataTDESKey()
		{
			//Create a byte[] to hold the TDES key
			byte[] tdesKey = new byte[24];

			//Copy data key to the 1st 16 bytes
			System.arraycopy(GetDataKey(), 0, tdesKey, 0, 16);

			//Copy the 1st 8 bytes of the data key to the last 8 bytes
			System.arraycopy(GetDataKey(), 0, tdesKey, 16, 8);

			//return the assembled key
			return tdesKey;
		}
	}
}

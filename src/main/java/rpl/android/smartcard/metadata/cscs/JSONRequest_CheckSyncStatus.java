/*
 * Holds the six string values of a sync-status check request: card serial number, card ATR, reader
 * ID, station ID, and the DS1 and DS2 checksum command values. The constructor sets all of them
 * once, into public fields that remain writable.
 */
package rpl.android.smartcard.metadata.cscs;

public class JSONRequest_CheckSyncStatus 
{
    public String CardSerialNo;
    public String CardATR;
    public String CardReaderID;
    public String StationID;
    public String DS1CheckSumCommandRX;
    public String DS2CheckSumCommandRX;
    public JSONRequest_CheckSyncStatus(
	    String CardSerialNo,
	    String CardATR,
	    String CardReaderID,
	    String StationID,
	    String DS1CheckSumCommandRX,
	    String DS2CheckSumCommandRX
    )
    {
    	this.CardSerialNo = CardSerialNo;
    	this.CardATR = CardATR;
    	this.CardReaderID = CardReaderID;
    	this.StationID = StationID;
    	this.DS1CheckSumCommandRX = DS1CheckSumCommandRX;
    	this.DS2CheckSumCommandRX = DS2CheckSumCommandRX;
    }
}

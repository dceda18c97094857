/*
 * Card, reader and station identity, plus the DS1 and DS2 checksum command responses for a sync
 * status check.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusParams
{
    public String GetCardATR();
    public String GetCardReaderID();
    public String GetCardSerialNo();
    public String GetDS1CheckSumCommandRX();
    public String GetDS2CheckSumCommandRX();
    public String GetStationID();
}

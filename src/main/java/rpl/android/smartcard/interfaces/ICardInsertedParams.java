/*
 * The station, reader, ATR and serial number reported for an inserted card.
 */
package rpl.android.smartcard.interfaces;

public interface ICardInsertedParams
{
    public String StationID();
    public String CardReaderID();
    public String GetCardATR();
    public String GetCardSerialNo();
}

package quaveria.reader.sync;

/**
 * The no-argument constructor leaves every field null.
 */
public class JSONRequest_CardInserted {
    public String CardSerialNo;
    public String CardATR;
    public String StationID;
    public String CardReaderID;

    public JSONRequest_CardInserted() {
    }

    /**
     * The CardSerial argument fills CardSerialNo.
     */
    public JSONRequest_CardInserted(String CardSerial, String CardATR, String StationID, String CardReaderID) {
        this.CardSerialNo = CardSerial;
        this.CardATR = CardATR;
        this.StationID = StationID;
        this.CardReaderID = CardReaderID;
    }
}

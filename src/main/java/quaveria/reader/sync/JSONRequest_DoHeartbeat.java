package quaveria.reader.sync;

/**
 * Request body for a heartbeat; the no-argument constructor leaves every field null.
 */
public class JSONRequest_DoHeartbeat {

    public String StationID;
    public String ServiceDescription;
    public String ReaderID;
    public String ReaderDescription;
    public String UserData;
    public String AuthKey;

    public JSONRequest_DoHeartbeat() {
    }

    public JSONRequest_DoHeartbeat(String stationID, String serviceDescription, String readerID,
                                   String readerDescription, String userData) {
        StationID = stationID;
        ServiceDescription = serviceDescription;
        ReaderID = readerID;
        ReaderDescription = readerDescription;
        UserData = userData;
    }

    /**
     * The card SDK's heartbeat also carries its API key.
     */
    public JSONRequest_DoHeartbeat(String stationID, String serviceDescription, String readerID,
                                   String readerDescription, String userData, String authKey) {
        this(stationID, serviceDescription, readerID, readerDescription, userData);
        AuthKey = authKey;
    }

}

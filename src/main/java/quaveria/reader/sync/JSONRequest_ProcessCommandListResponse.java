package quaveria.reader.sync;

/**
 * The no-argument constructor leaves the list and both IDs null.
 */
public class JSONRequest_ProcessCommandListResponse {
    public SmartcardCommandWrapper[] CompletedCommandList;
    public String StationID;
    public String CardReaderID;

    public JSONRequest_ProcessCommandListResponse() {
    }

    public JSONRequest_ProcessCommandListResponse(SmartcardCommandWrapper[] completedCommandList, String StationID, String CardReaderID) {
        this.CompletedCommandList = completedCommandList;
        this.StationID = StationID;
        this.CardReaderID = CardReaderID;
    }
}

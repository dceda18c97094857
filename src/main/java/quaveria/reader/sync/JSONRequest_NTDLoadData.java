package quaveria.reader.sync;

/**
 * Request body carrying one cscsNumber string.
 */
public class JSONRequest_NTDLoadData {
    public String cscsNumber;

    public JSONRequest_NTDLoadData(String cscsNumber) {
        this.cscsNumber = cscsNumber;
    }
}

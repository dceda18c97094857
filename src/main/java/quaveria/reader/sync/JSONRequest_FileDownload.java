package quaveria.reader.sync;

/**
 * Request body naming a single file by FileID.
 */
public class JSONRequest_FileDownload {
    public String FileID;

    public JSONRequest_FileDownload(String FileID) {
        this.FileID = FileID;
    }
}

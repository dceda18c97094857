package quaveria.reader.sync;

/**
 * Response holding ContentType and FileData, both kept as strings.
 */
public class JSONResponse_FileDownload {
    public String ContentType;
    public String FileData;

    public JSONResponse_FileDownload() {
    }

    public JSONResponse_FileDownload(String ContentType, String FileData) {
        this.ContentType = ContentType;
        this.FileData = FileData;
    }
}

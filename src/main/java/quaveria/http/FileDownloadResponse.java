package quaveria.http;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * A card data file attachment: its content (base64), content type and file name.
 */
public class FileDownloadResponse extends BaseHttpResponse {
    public String FileData;
    public String ContentType;
    public String fileName;

    public FileDownloadResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}

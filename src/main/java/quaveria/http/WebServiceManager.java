package quaveria.http;

import android.content.Context;

import quaveria.global.AppMain;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;

/**
 * Calls the management service outside the SDK, with the app's key.
 */
public class WebServiceManager {

    /**
     * Fetches a file attached to a scheme's card data; blocks, so run it off the main thread.
     */
    public static FileDownloadResponse fileDownloadItemAttachmentSync(Context context, String schemeId, String fileId, String fileName) {
        String url = AppMain.getPlatformHeaders().get("management-service-url") + "/schemes/" + schemeId + "/files/" + fileId;
        FileDownloadResponse response = new HttpRequest(context, url, "App " + System.getProperty("quaveria.api-key", ""))
                .get(null, FileDownloadResponse.class);
        if (response.fileName == null)
            response.fileName = fileName;
        return response;
    }
}

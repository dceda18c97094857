package quaveria.http;

import android.content.Context;

import quaveria.global.AppMain;
import quaveria.reader.sync.JSONRequest_FileDownload;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;

/**
 * Calls the management service outside the SDK, with the app's key.
 */
public class WebServiceManager {

    /**
     * Fetches a file attached to a card's qualification from the management service's FileDownload
     * (the app's api key authorises it); blocks, so run it off the main thread.
     */
    public static FileDownloadResponse fileDownloadItemAttachmentSync(Context context, String schemeId, String fileId, String fileName) {
        String url = AppMain.getPlatformHeaders().get("management-service-url") + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/FileDownload";
        FileDownloadResponse response = new HttpRequest(context, url, "ApiKey " + System.getProperty("quaveria.api-key", ""))
                .post(new JSONRequest_FileDownload(fileId), FileDownloadResponse.class);
        if (response.fileName == null)
            response.fileName = fileName;
        return response;
    }
}

/*
 * Calls the VirCarda web service by POST, building a fresh HttpRequest for each call from the
 * stored context and base URL. The card data and QR reader config requests pass the key prefixed
 * with "ApiKey " as an extra argument. The ping sent by hello() omits it, and ensureVrdService
 * reduces that ping to its HTTP success flag.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.content.Context;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloVircardaResponse;

public class VircardaService implements IVircardaService {

    /**
     * Set only by the constructor; each endpoint path is appended to it unchanged.
     */
    private String baseUrl;
    private String apiKey;

    private Context context;

    public VircardaService(final Context context, final String baseUrl, final String apiKey) {
        this.baseUrl = baseUrl;
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public GetCardDataFromReadTokenResponse GetCardDataFromReadToken(final GetCardDataFromReadTokenRequest request) {
        return new HttpRequest(context, baseUrl + "/api/CardData/GetCardDataFromReadToken", "ApiKey " + apiKey).post(request, GetCardDataFromReadTokenResponse.class);
    }

    @Override
    public HelloVircardaResponse hello() {
        return new HttpRequest(context, baseUrl + "/api/serviceadmin/ping").post(null, HelloVircardaResponse.class);
    }

    @Override
    public GetQRReaderConfigResponse getQRReaderConfig() {
        return new HttpRequest(context, baseUrl + "/api/serviceadmin/GetQRReaderConfig", "ApiKey " + apiKey).post(null, GetQRReaderConfigResponse.class);
    }

    @Override
    public Boolean ensureVrdService() {
        // Sends a new ping on every call, since no earlier result is kept.
        return hello().isHTTPSuccess();
    }
}

/*
 * Exposes the smartcard management server's REST endpoints as the IManagementService calls. Each
 * method builds a fresh HttpRequest from baseUrl plus an endpoint path and returns the typed
 * response that the request decodes. GET calls pass an optional map of query parameters, and POST
 * and PUT calls pass a request model as the body. The one piece of state the calls share is
 * authHeader, which the constructor or setAPIKey sets and most later requests carry. The hello,
 * registerClient and updateClientRegistration calls build their requests without it, so they do
 * not depend on a key having been set.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.request.CardSearchRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.GetStaticQRCodeDataRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.HelloRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.IntegrationSearchRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.RegisterClientRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.UpdateClientRegistrationRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.response.CardSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetValidatedCardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.UpdateClientRegistrationResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncRequest;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncResponse;

/**
 * No HttpRequest is kept between calls, so the only state carried from one call to the next is the
 * three fields below.
 */
public class ManagementService implements IManagementService {

    /**
     * Built from the runtime class, so this class yields "SCSDK_ManagementService" and a subclass
     * yields its own name.
     */
    private final String tag = "SCSDK_" + getClass().getSimpleName();
    private String baseUrl;
    private Context context;
    /**
     * Holds "App " followed by the key, and stays null until a non-null key reaches the
     * constructor or setAPIKey.
     */
    private String authHeader;


    /**
     * The context and baseUrl are stored as given, and every endpoint URL is appended to baseUrl.
     */
    public ManagementService(String baseUrl, Context context, String key)
    {
        this.baseUrl = baseUrl;
        this.context = context;

        // With a null key, authHeader stays null and the authenticated calls pass a null header
        // until setAPIKey runs.
        if(key != null)
            authHeader =  "App " + key;

    }

    /**
     * Converts standard base64 to its URL-safe form without padding, so "ab+/cd==" becomes
     * "ab-_cd".
     */
    private String toUrlSafe(String instanceId) {

        // A null or empty input is returned unchanged rather than processed.
        if(TextUtils.isEmpty(instanceId))
            return instanceId;

        // turn base64 chars that are unsafe in urls into dash and underscore
        instanceId = instanceId.replace('+', '-').replace('/', '_');

        // remove unwanted = padding
        return instanceId.replace("=", "");

    }


    @Override
    public CardSearchResponse cardSearch(CardSearchTaskParams cardSearchTaskParams) {

        CardSearchRequest request = new CardSearchRequest(cardSearchTaskParams);

        // This request and the integration search are built with an extra argument of 60, which no
        // other call here passes.
        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/smartcards/carddata/search", baseUrl), authHeader, 60);

        return httpRequest.post(request, CardSearchResponse.class, true);
    }

    @Override
    public AppInfoResponse getAppInfo(String appId) {

        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/apps/%s", baseUrl, appId), authHeader);
        // The appId is placed into the path exactly as given, and no query parameters are sent.
        return httpRequest.get(null, AppInfoResponse.class);
    }

    @Override
    public GetRenderImagesResponse getBaseRenderImages(String[] schemes, String deltaToken) {

        String url;
        HttpRequest httpRequest = null;

        // The schemes are not sent, so a scheme list asks for the same render data as none.
        url = this.baseUrl + "/render-data";
        httpRequest = new HttpRequest(context, url, authHeader);

        // With no deltaToken the map stays null and no query parameter is sent. Otherwise the call
        // adds deltaToken=<value>.
        Map<String, String> params = null;
        if(deltaToken != null){
            params = new HashMap<>();
            params.put("deltaToken", deltaToken);
        }

        return httpRequest.get(params, GetRenderImagesResponse.class);

    }

    @Override
    public GetIntegrationConfigAllResponse getIntegrationConfigAll(String integrationId) {
        // The integrationId is joined into the path without encoding, so "abc" requests
        // baseUrl/integrations/abc/all.
        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/integrations/" + integrationId + "/all", authHeader);
        return httpRequest.get(null, GetIntegrationConfigAllResponse.class);
    }

    @Override
    public GetIntegrationListResponse getIntegrationList() {

        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/integrations", authHeader);
        return httpRequest.get(null, GetIntegrationListResponse.class);
    }

    @Override
    public LastSeenDataResponse getLastSeenData(String syncPlanId) {

        String url = String.format("%s/sync-plans/%s/smartcard/data", baseUrl, syncPlanId);
        HttpRequest httpRequest = new HttpRequest(context, url, authHeader);
        // This is the only GET here that passes the extra true flag, matching the smartcard
        // carddata POST calls.
        return httpRequest.get(null, LastSeenDataResponse.class, true);
    }

    @Override
    public GetRenderItemsResponse getRenderItems(String scheme) {

        HttpRequest httpRequest =
                new HttpRequest(context, String.format("%s/schemes/%s/render-data", baseUrl, scheme), authHeader);

        // The scheme goes into the path, unlike getRenderResources, which sends it as a query
        // parameter.
        return httpRequest.get(null, GetRenderItemsResponse.class);
    }

    @Override
    public GetRenderImagesResponse getRenderResources(String scheme) {

        String url = baseUrl + "/render-resources";
        Map<String, String> params = null;
        // A null scheme sends no parameter, while "x" sends scheme=x to the same render-resources
        // URL.
        if(scheme != null) {
            params = new HashMap<>();
            params.put("scheme", scheme);
        }

        HttpRequest httpRequest = new HttpRequest(context, url, authHeader);
        return httpRequest.get(params , GetRenderImagesResponse.class);
    }

    @Override
    public GetSchemeConfigAllResponse getSchemeConfigAll(String schemeId) {
        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/schemes/" + schemeId + "/all", authHeader);
        return httpRequest.get(null, GetSchemeConfigAllResponse.class);
    }

    @Override
    public GetSchemeListResponse getSchemeList() {

        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/schemes", authHeader);
        return httpRequest.get(null, GetSchemeListResponse.class);
    }

    @Override
    public LastSeenDataResponse getStaticQRCodeData(String qrData) {

        GetStaticQRCodeDataRequest request = new GetStaticQRCodeDataRequest(qrData);
        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/smartcards/carddata/qr", baseUrl), authHeader);

        // The raw QR text is wrapped in its request model, and the reply uses the same
        // LastSeenDataResponse type as getLastSeenData.
        return httpRequest.post(request, LastSeenDataResponse.class, true);
    }

    @Override
    public GetValidatedCardDataResponse getValidatedCardData(ValidateCardTaskResult validateCardTaskResult) {

        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/smartcards/carddata/validated", baseUrl), authHeader);
        // The validation result object itself is the POST body, with no separate request model
        // wrapping it.
        return httpRequest.post(validateCardTaskResult, GetValidatedCardDataResponse.class, true);
    }

    @Override
    public HelloResponse hello(boolean supportsQRCodeVerification) {

        HelloRequest request = new HelloRequest(supportsQRCodeVerification);

        // This request is built without authHeader, so it can be sent before any key is known.
        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/hello");
        return httpRequest.post(request, HelloResponse.class);
    }

    @Override
    public IntegrationSearchResponse integrationSearch(IntegrationSearchTaskParams integrationSearchTaskParams, String jwt) {

        IntegrationSearchRequest request = new IntegrationSearchRequest(integrationSearchTaskParams, jwt);

        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/smartcards/carddata/integrationsearch", baseUrl), authHeader, 60);

        return httpRequest.post(request, IntegrationSearchResponse.class, true);
    }

    @Override
    public RegisterClientResponse registerClient(String name, String alias, String publicKey, int level, String mode, String appId, String deviceId, String version) {

        RegisterClientRequest request = new RegisterClientRequest(appId, level, alias, mode, name, publicKey, deviceId, version);
        // The appId is sent twice, once in the request body and once in the instances path, and no
        // auth header is attached.
        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/apps/" + appId + "/instances");

        return httpRequest.post(request, RegisterClientResponse.class);
    }

    @Override
    public void setAPIKey(String apiKey) {

        // The header is replaced for every request built after this call, since each method reads
        // the field when it runs.
        authHeader = "App " + apiKey;
    }

    @Override
    public SyncResponse sync(SyncRequest request) {

        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/smartcards/sync", authHeader);
        return httpRequest.post(request, SyncResponse.class);
    }

    @Override
    public UpdateClientRegistrationResponse updateClientRegistration(String publicKey, String appId, int level, String alias, String mode, String version, String deviceId, String name, String clientId) {

        // The constructor takes its arguments in a different order from this method's parameters,
        // and appId is left out of the body.
        UpdateClientRegistrationRequest request = new UpdateClientRegistrationRequest(publicKey, level, mode, deviceId, alias, version, name, clientId);
        // The instance segment of the path comes from publicKey, not clientId. For example, a key
        // "ab+/cd==" gives .../instances/ab-_cd.
        String cid = toUrlSafe(publicKey);

        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/apps/%s/instances/%s", baseUrl, appId, cid));
        // This is the only call here that uses PUT, and like registration it carries no auth
        // header.
        return httpRequest.put(request, UpdateClientRegistrationResponse.class);
    }


    @Override
    public HelloResponse hello() {
        // This is the GET form of hello and sends no body, so it carries no QR-verification
        // capability, unlike the POST overload.
        HttpRequest httpRequest = new HttpRequest(context, baseUrl + "/hello");
        return httpRequest.get(null, HelloResponse.class);
    }
}

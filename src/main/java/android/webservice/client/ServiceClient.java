package android.webservice.client;

import quaveria.reader.sync.HttpsURLConnectionClient;
import quaveria.reader.sync.JSONServiceException;

/**
 * JSON web service client of the card SDK: POSTs the request as JSON with the API key in the
 * Authorization header ("ApiKey <key>") and returns the reply read as responseType (the raw text
 * when null). responseCode holds the HTTP status of the last call.
 */
public class ServiceClient extends HttpsURLConnectionClient
{
    public Object callService(String url, Object request, Class<?> responseType, String apiKey) throws JSONServiceException
    {
        return GetResponse(url, request, responseType, true, apiKey == null ? null : "ApiKey " + apiKey);
    }
}

/*
 * Sends one JSON request over HttpURLConnection and turns the answer into a BaseHttpResponse
 * subclass. get appends its parameters to the query string, while post and put serialise a body
 * with Gson. All three go through send, which opens the connection, reads the body from the input
 * stream or the error stream and builds the response. On a 2xx with a non-empty body, Gson fills
 * an instance made by the class's (String, int, String) constructor, so the HTTP fields and the
 * JSON fields end up in one object. Network and parsing failures come back in the response's
 * status and exception rather than being thrown.
 */
package uk.co.ixtetix.android.smartcard.sdk.http;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.gson.ByteArrayToBase64TypeAdapter;

/**
 * One JSON call to a server. The response object always comes back: on failure it carries the
 * HTTP code and status (OFFLINE when the server can't be reached, TIMEOUT when it doesn't answer
 * in time) and the exception. byteArraysAsBase64 sends and reads byte[] as base64 strings.
 */
public class HttpRequest {

    /**
     * Used by the two shorter constructors for both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final String url;
    private final String authorization;
    private final int timeoutSeconds;

    public HttpRequest(Context context, String url) {
        this(context, url, null, DEFAULT_TIMEOUT_SECONDS);
    }

    public HttpRequest(Context context, String url, String authorization) {
        this(context, url, authorization, DEFAULT_TIMEOUT_SECONDS);
    }

    public HttpRequest(Context context, String url, String authorization, int timeoutSeconds) {
        this.url = url;
        this.authorization = authorization;
        this.timeoutSeconds = timeoutSeconds;
    }

    public <T extends BaseHttpResponse> T get(Map<String, String> params, Class<T> responseClass) {
        return get(params, responseClass, false);
    }

    public <T extends BaseHttpResponse> T get(Map<String, String> params, Class<T> responseClass, boolean byteArraysAsBase64) {
        // Uri.Builder keeps any query the url already has and encodes each appended key and value.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return send("GET", builder.build().toString(), null, responseClass, byteArraysAsBase64);
    }

    public <T extends BaseHttpResponse> T post(Object body, Class<T> responseClass) {
        return post(body, responseClass, false);
    }

    public <T extends BaseHttpResponse> T post(Object body, Class<T> responseClass, boolean byteArraysAsBase64) {
        return send("POST", url, body, responseClass, byteArraysAsBase64);
    }

    public <T extends BaseHttpResponse> T put(Object body, Class<T> responseClass) {
        return send("PUT", url, body, responseClass, false);
    }

    private <T extends BaseHttpResponse> T send(String method, String address, Object body, Class<T> responseClass, boolean byteArraysAsBase64) {
        // A fresh builder is made for each call, so the base64 byte[] adapter applies only to
        // calls that ask for it, both to the body sent and to the response read.
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (byteArraysAsBase64) {
            gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());
        }
        HttpURLConnection connection = null;
        // Stays 0 until the server answers; the catch block uses 0 to tell a server that was never
        // reached from one that replied.
        int code = 0;
        String message = null;
        String rawBody = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            // Seconds become milliseconds here; the default of 30 gives 30000 ms for connecting
            // and another 30000 ms for reading.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (!"GET".equals(method)) {
                // A null body is sent as an empty payload, still marked with the JSON content
                // type.
                byte[] json = (body == null ? "" : gsonBuilder.create().toJson(body)).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json);
                }
            }
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            // For codes of 400 and above the body arrives through getErrorStream, because
            // getInputStream throws for them.
            rawBody = readBody(code >= 400 ? connection.getErrorStream() : connection.getInputStream());

            // A code of 300 or more keeps its raw body as the detail that
            // getHTTPResponseDetailedMessage shows.
            final String detail = code >= 300 ? rawBody : null;
            final int responseCode = code;
            final String responseMessage = message;
            T response = null;
            if (code >= 200 && code < 300 && rawBody.trim().length() > 0) {
                // The instance creator hands Gson a response that already holds the code, message
                // and detail, so deserialisation only adds the JSON fields on top.
                InstanceCreator<T> creator = type -> create(responseClass, responseMessage, responseCode, detail);
                Gson gson = gsonBuilder.registerTypeAdapter(responseClass, creator).create();
                response = gson.fromJson(rawBody, responseClass);
            }
            // A 2xx with an empty or whitespace body, a code outside 2xx, or JSON that parses to
            // null still yields a response built from the HTTP fields alone.
            if (response == null) {
                response = create(responseClass, message, code, detail);
            }
            // Kept for every answer; the config DTOs read it through getRawHttpResponse to store
            // the full JSON.
            response.rawHttpResponse = rawBody;
            return response;
        } catch (Exception ex) {
            // The exception text takes the place of the body as the detail, and the status starts
            // from whatever code arrived before the failure.
            T response = create(responseClass, message, code, ex.toString());
            response.httpException = ex;
            response.rawHttpResponse = rawBody;
            // A code of 0 means no answer came: a SocketTimeoutException becomes TIMEOUT, and any
            // other exception becomes OFFLINE.
            if (code == 0) {
                response.httpResponseStatus = ex instanceof SocketTimeoutException
                        ? enumHttpResponseStatus.TIMEOUT
                        : enumHttpResponseStatus.OFFLINE;
            } else if (response.httpResponseStatus == enumHttpResponseStatus.SUCCESS) {
                // the server answered but its body could not be read
                response.httpResponseStatus = enumHttpResponseStatus.SERVER_ERROR;
            }
            return response;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws java.io.IOException {
        // getErrorStream returns null when there is no error body, and that case reads as an empty
        // string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // The bytes are gathered first and decoded as UTF-8 once, so a multibyte character
            // split across two 8192-byte chunks is not corrupted.
            return buffer.toString("UTF-8");
        }
    }

    private static <T extends BaseHttpResponse> T create(Class<T> responseClass, String message, int code, String detail) {
        try {
            // Every response class needs a public (String, int, String) constructor, because
            // getConstructor finds public constructors only.
            Constructor<T> constructor = responseClass.getConstructor(String.class, int.class, String.class);
            return constructor.newInstance(message, code, detail);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(responseClass.getName() + " needs a (String, int, String) constructor", ex);
        }
    }
}

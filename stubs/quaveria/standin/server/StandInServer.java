// Stand-in for the card-data servers the SDKs call (the management server and the Vircarda card-data
// server), which can't be had here: one small HTTP server on this machine (loopback) that answers their
// endpoints from the data files under quaveria/standin/data, doing the work itself: it registers app
// instances, checks their one-time codes and authorisation, serves schemes, keys and render data, looks
// cards up, runs sync plans, issues and checks QR read tokens and searches, and serves the files cards link
// to (CourseSight certificates under /cs, the data's "${server}" being its own address). Tests change its data through
// the methods below; main() runs it on its own.
package quaveria.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quaveria.standin.StandInData;

public class StandInServer {

    /** Path prefix of the management service. */
    public static final String MANAGEMENT = "/ms";
    /** Path prefix of the Vircarda card-data service. */
    public static final String VIRCARDA = "/vc";
    /** Path prefix of the CourseSight certificate files (the URLs in cards' CourseSight data). */
    public static final String COURSESIGHT = "/cs";

    /** One endpoint's work. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A request as a handler sees it; group(n) is the n-th group of the route's path pattern. */
    static final class Call {
        final HttpExchange exchange;
        final Matcher match;
        final String body;

        Call(HttpExchange exchange, Matcher match, String body) {
            this.exchange = exchange;
            this.match = match;
            this.body = body;
        }

        String group(int n) {
            return match.group(n);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts[0].equals(name)) {
                        return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                    }
                }
            }
            return null;
        }

        JsonObject json() throws HttpError {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException ex) {
                throw new HttpError(400, "The request body is not a JSON object.");
            }
        }
    }

    /** An answer: its status code, body (null for none) and the body's content type. */
    static final class Reply {
        final int code;
        final byte[] body;
        final String contentType;

        Reply(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** Ends a request with this status code and message. */
    static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Boolean> serviceUp = new HashMap<>();
    private HttpServer httpServer;
    private int port;

    // the server's data, loaded from the data files and changed by the calls it serves and by tests
    final JsonObject settings = StandInData.load("apps");
    final JsonArray schemes = StandInData.load("schemes").getAsJsonArray("schemes");
    final JsonArray integrations = StandInData.load("integrations").getAsJsonArray("integrations");
    final JsonArray cards = StandInData.load("cards").getAsJsonArray("cards");
    final JsonObject keys = StandInData.load("keys");
    final JsonObject images = StandInData.load("images");
    /** Render image id to {data, version}; the delta token names the version last handed out. */
    final Map<String, JsonObject> renderImages = new HashMap<>();
    int renderImagesVersion = 1;
    final ManagementApi management;
    final VircardaApi vircarda;

    /** A server for this port (0 = any free port); start() starts it. */
    public StandInServer(int port) {
        this.port = port;
        for (Map.Entry<String, JsonElement> image : images.entrySet()) {
            JsonObject value = image.getValue().getAsJsonObject();
            if (value.has("id")) {
                JsonObject entry = new JsonObject();
                entry.add("data", value.get("data"));
                entry.addProperty("version", renderImagesVersion);
                renderImages.put(value.get("id").getAsString(), entry);
            }
        }
        management = new ManagementApi(this);
        vircarda = new VircardaApi(this);
        route("GET", COURSESIGHT + "/files/([^/]+)", call -> {
            JsonObject file = file(call.group(1));
            return new Reply(200, StandInData.blockBytes(file, images), file.get("contentType").getAsString());
        });
    }

    /** Runs the server on its own: java quaveria.standin.server.StandInServer [port]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("management-service-url=" + server.getManagementUrl());
        System.out.println("vircarda-service-url=" + server.getVircardaUrl());
        System.out.println("vircarda-api-key=" + server.getVircardaApiKey());
        System.out.println("appIdentifierName=" + server.getAppIdentifierName());
        System.out.println("apiKey=" + server.getApiKey());
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    // ---- lifecycle ----

    /** Starts listening (again, on the same port after a stop). */
    public synchronized void start() throws IOException {
        if (httpServer != null) {
            return;
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        httpServer.createContext("/", this::serve);
        httpServer.start();
        port = httpServer.getAddress().getPort();
    }

    /** Stops listening: calls then fail as with a server that is down. */
    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    public synchronized int getPort() {
        return port;
    }

    /** The SDK's "management-service-url". */
    public String getManagementUrl() {
        return "http://localhost:" + getPort() + MANAGEMENT;
    }

    /** The SDK's "vircarda-service-url". */
    public String getVircardaUrl() {
        return "http://localhost:" + getPort() + VIRCARDA;
    }

    /** The SDK's "vircarda-api-key". */
    public String getVircardaApiKey() {
        return settings.get("vircardaApiKey").getAsString();
    }

    /** The appIdentifierName of the app in apps.json. */
    public String getAppIdentifierName() {
        return defaultApp().get("appIdentifierName").getAsString();
    }

    /** That app's api key (base64), the key of its one-time codes. */
    public String getApiKey() {
        return defaultApp().get("apiKey").getAsString();
    }

    /** With false, every call under the prefix (MANAGEMENT or VIRCARDA) answers 503. */
    public synchronized void setServiceUp(String prefix, boolean up) {
        serviceUp.put(prefix, up);
    }

    // ---- data changes ----

    /** The versions GET /apps/{app} answers: below requiredVersion an app must upgrade. */
    public synchronized void setAppVersions(String requiredVersion, String desiredVersion) {
        defaultApp().addProperty("requiredVersion", requiredVersion);
        defaultApp().addProperty("desiredVersion", desiredVersion);
    }

    /** Changes a scheme (its JSON as in schemes.json) and marks it updated now. */
    public synchronized void editScheme(String schemeId, Consumer<JsonObject> change) {
        JsonObject scheme = StandInData.find(schemes, "identifier", schemeId);
        change.accept(scheme);
        scheme.addProperty("dateLastUpdated", newerDate(scheme.get("dateLastUpdated").getAsString()));
    }

    /** Changes the server's record of a card (its JSON as in cards.json); the card itself keeps its data until synced. */
    public synchronized void editCard(String cardId, Consumer<JsonObject> change) {
        change.accept(card(cardId));
    }

    /** Sets the text of a data block of one of a card's applets (by load name) in the server's record. */
    public synchronized void setCardBlockText(String cardId, String appletName, int index, String text) {
        JsonObject applet = StandInData.find(card(cardId).getAsJsonArray("applets"), "name", appletName);
        JsonObject block = null;
        for (JsonElement element : applet.getAsJsonArray("blocks")) {
            if (element.getAsJsonObject().get("index").getAsInt() == index) {
                block = element.getAsJsonObject();
            }
        }
        block.remove("image");
        block.addProperty("text", text);
    }

    /** "active", or any other status (a card the server no longer accepts). */
    public synchronized void setCardStatus(String cardId, String status) {
        card(cardId).addProperty("status", status);
    }

    /** A dynamic QR code for the card, made now. */
    public String dynamicQr(String cardId) {
        return dynamicQr(cardId, System.currentTimeMillis());
    }

    /** A dynamic QR code for the card with this time stamp (the SDK refuses one older than 10 minutes). */
    public synchronized String dynamicQr(String cardId, long timestampMillis) {
        try {
            return vircarda.issueQrCode(card(cardId), timestampMillis);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The card's static QR code text. */
    public synchronized String getStaticQr(String cardId) {
        return card(cardId).get("staticQr").getAsString();
    }

    /** How many app instances have registered. */
    public synchronized int getInstanceCount() {
        return management.instances.size();
    }

    // ---- shared by the services ----

    JsonObject defaultApp() {
        return settings.getAsJsonArray("apps").get(0).getAsJsonObject();
    }

    JsonObject card(String cardId) {
        JsonObject card = StandInData.find(cards, "id", cardId);
        if (card == null) {
            throw new IllegalArgumentException("No card " + cardId);
        }
        return card;
    }

    /** A file of one of the cards (in its "files", by id: contentType and text or image). */
    JsonObject file(String id) throws HttpError {
        for (JsonElement card : cards) {
            JsonObject files = card.getAsJsonObject().getAsJsonObject("files");
            if (files != null && files.has(id)) {
                return files.getAsJsonObject(id);
            }
        }
        throw new HttpError(404, "No file " + id + ".");
    }

    /** A card data block's bytes as the servers hand them out: "${server}" in a text block is this server's address. */
    byte[] servedBlockBytes(JsonObject block) {
        byte[] bytes = StandInData.blockBytes(block, images);
        if (!block.has("text")) {
            return bytes;
        }
        return new String(bytes, StandardCharsets.UTF_8).replace("${server}", "http://localhost:" + getPort()).getBytes(StandardCharsets.UTF_8);
    }

    static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Now, or a second after the given date when that is later (clients compare to the second). */
    static String newerDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return isoDate(Math.max(System.currentTimeMillis(), format.parse(date).getTime() + 1000));
        } catch (java.text.ParseException ex) {
            return isoDate(System.currentTimeMillis());
        }
    }

    Reply json(int code, Object body) {
        return new Reply(code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = dispatch(exchange, body);
        } catch (HttpError ex) {
            JsonObject error = new JsonObject();
            error.addProperty("message", ex.getMessage());
            reply = json(ex.code, error);
        } catch (Exception ex) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "An error occurred while processing the request: " + ex);
            reply = json(500, error);
        }
        exchange.getResponseHeaders().set("Connection", "close");
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher match = route.path.matcher(path);
            if (!match.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    String prefix = path.substring(0, Math.max(path.indexOf('/', 1), 0));
                    if (!serviceUp.getOrDefault(prefix, true)) {
                        throw new HttpError(503, "The service is unavailable.");
                    }
                    return route.handler.handle(new Call(exchange, match, body));
                }
            }
        }
        throw new HttpError(pathKnown ? 405 : 404, "No such endpoint: " + exchange.getRequestMethod() + " " + path);
    }
}

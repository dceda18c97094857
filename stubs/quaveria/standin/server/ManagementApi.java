// Stand-in for the management server's endpoints (under StandInServer.MANAGEMENT), which can't be had
// here: app instance registration, app info, schemes, integrations and render data, the card sync plan,
// and card data for validated cards, static QR codes and searches; the older SDK's management service,
// with the files attached to cards' qualifications (FileDownload).
package quaveria.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import quaveria.standin.StandInCrypto;
import quaveria.standin.StandInData;
import quaveria.standin.server.StandInServer.Call;
import quaveria.standin.server.StandInServer.HttpError;
import quaveria.standin.server.StandInServer.Reply;

final class ManagementApi {

    /** A card sync in progress: what was asked of the card and what is left to write. */
    private static final class SyncPlan {
        final String id = UUID.randomUUID().toString();
        String instance;
        String scheme;
        String cardId;
        String step;
        int transactions;
        final List<String> expected = new ArrayList<>();
        final List<JsonObject> stale = new ArrayList<>();
        byte[] hostChallenge;
        boolean complete;
    }

    private final StandInServer server;
    /** Registered instances by id: the registration body plus "app" and "appInstanceIdentifier". */
    final Map<String, JsonObject> instances = new HashMap<>();
    private final Map<String, SyncPlan> plans = new HashMap<>();
    /** The older SDK's card conversations, by station and reader. */
    private final Map<String, SyncPlan> conversations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    ManagementApi(StandInServer server) {
        this.server = server;
        String ms = StandInServer.MANAGEMENT;
        server.route("GET", ms + "/hello", call -> hello());
        server.route("POST", ms + "/hello", call -> hello());
        server.route("POST", ms + "/apps/([^/]+)/instances", this::register);
        server.route("PUT", ms + "/apps/([^/]+)/instances/([^/]+)", this::updateRegistration);
        server.route("GET", ms + "/apps/([^/]+)", this::appInfo);
        server.route("GET", ms + "/render-data", this::renderImages);
        server.route("GET", ms + "/schemes", call -> list(call, "schemes", server.schemes));
        server.route("GET", ms + "/schemes/([^/]+)/all", this::schemeAll);
        server.route("GET", ms + "/schemes/([^/]+)/render-data", this::schemeRenderItems);
        server.route("GET", ms + "/integrations", call -> list(call, "integrations", server.integrations));
        server.route("GET", ms + "/integrations/([^/]+)/all", call -> server.json(200, allowed(call, "integrations", server.integrations, call.group(1))));
        server.route("POST", ms + "/smartcards/sync", this::sync);
        server.route("GET", ms + "/sync-plans/([^/]+)/smartcard/data", this::syncedData);
        server.route("POST", ms + "/smartcards/carddata/validated", this::validatedData);
        server.route("POST", ms + "/smartcards/carddata/qr", this::staticQrData);
        server.route("POST", ms + "/smartcards/carddata/search", this::search);
        server.route("POST", ms + "/smartcards/carddata/integrationsearch", this::integrationSearch);
        // the older card SDK's management service
        String v2 = ms + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc";
        server.route("POST", v2 + "/DoHeartbeat", this::doHeartbeat);
        server.route("POST", v2 + "/CheckSyncStatus", this::checkSyncStatus);
        server.route("POST", v2 + "/CardInserted", this::cardInserted);
        server.route("POST", v2 + "/ProcessCommandListResponse", this::processCommandListResponse);
        server.route("POST", v2 + "/GetCardRenderData", this::cardRenderData);
        server.route("POST", v2 + "/FileDownload", this::fileDownload);
    }

    // ---- instances ----

    private Reply hello() {
        JsonObject hello = new JsonObject();
        hello.addProperty("serverTime", StandInServer.isoDate(System.currentTimeMillis()));
        return server.json(200, hello);
    }

    private JsonObject app(String name) throws HttpError {
        JsonObject app = StandInData.find(server.settings.getAsJsonArray("apps"), "appIdentifierName", name);
        if (app == null) {
            throw new HttpError(404, "Unknown app " + name + ".");
        }
        return app;
    }

    /** The code of this or one of the last three 5-second steps (the client computes it from the hello time). */
    private static boolean validCode(JsonObject app, JsonObject body) {
        if (!body.has("totp")) {
            return false;
        }
        long step = System.currentTimeMillis() / 5000;
        for (long s = step - 3; s <= step + 1; s++) {
            if (StandInCrypto.oneTimeCode(app.get("appIdentifierName").getAsString(), app.get("apiKey").getAsString(), s) == body.get("totp").getAsInt()) {
                return true;
            }
        }
        return false;
    }

    private Reply register(Call call) throws Exception {
        JsonObject app = app(call.group(1));
        JsonObject body = call.json();
        if (!validCode(app, body)) {
            throw new HttpError(422, "The one-time code is not valid.");
        }
        checkPublicKey(body);
        byte[] id = new byte[16];
        random.nextBytes(id);
        String instanceId = Base64.getEncoder().encodeToString(id);
        body.addProperty("app", app.get("appIdentifierName").getAsString());
        body.addProperty("appInstanceIdentifier", instanceId);
        instances.put(instanceId, body);
        JsonObject reply = new JsonObject();
        reply.addProperty("appInstanceIdentifier", instanceId);
        return server.json(201, reply);
    }

    private static void checkPublicKey(JsonObject body) throws HttpError {
        try {
            StandInCrypto.publicKey(body.get("publicKey").getAsString());
        } catch (Exception ex) {
            throw new HttpError(422, "The public key is not an RSA public key.");
        }
    }

    private Reply updateRegistration(Call call) throws Exception {
        JsonObject app = app(call.group(1));
        // the path carries the instance id in url-safe base64 without padding
        String id = call.group(2).replace('-', '+').replace('_', '/');
        id += "===".substring(0, (4 - id.length() % 4) % 4);
        JsonObject instance = instances.get(id);
        if (instance == null || !instance.get("app").getAsString().equals(app.get("appIdentifierName").getAsString())) {
            throw new HttpError(404, "Unknown app instance.");
        }
        JsonObject body = call.json();
        if (!validCode(app, body)) {
            throw new HttpError(401, "The one-time code is not valid.");
        }
        if (!body.has("appInstanceIdentifier") || !id.equals(body.get("appInstanceIdentifier").getAsString())) {
            throw new HttpError(400, "The body names another app instance.");
        }
        checkPublicKey(body);
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            instance.add(field.getKey(), field.getValue());
        }
        return server.json(200, new JsonObject());
    }

    /** The registered instance named by 'Authorization: App <id>'. */
    JsonObject instance(Call call) throws HttpError {
        String authorization = call.header("Authorization");
        JsonObject instance = authorization != null && authorization.startsWith("App ")
                ? instances.get(authorization.substring(4).trim()) : null;
        if (instance == null) {
            throw new HttpError(401, "Authorization has been denied for this request.");
        }
        return instance;
    }

    private JsonObject appOf(JsonObject instance) throws HttpError {
        return app(instance.get("app").getAsString());
    }

    private Reply appInfo(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject app = app(call.group(1));
        if (!app.get("appIdentifierName").getAsString().equals(instance.get("app").getAsString())) {
            throw new HttpError(403, "This instance belongs to another app.");
        }
        JsonObject info = new JsonObject();
        info.add("requiredVersion", app.get("requiredVersion"));
        info.add("desiredVersion", app.get("desiredVersion"));
        return server.json(200, info);
    }

    // ---- schemes, integrations, render data ----

    private Reply renderImages(Call call) throws HttpError {
        instance(call);
        String token = call.query("deltaToken");
        int since = token != null && token.matches("v[0-9]+") ? Integer.parseInt(token.substring(1)) : 0;
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonObject> image : server.renderImages.entrySet()) {
            if (image.getValue().get("version").getAsInt() > since) {
                JsonObject item = new JsonObject();
                item.addProperty("id", image.getKey());
                item.add("data", image.getValue().get("data"));
                data.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.addProperty("deltaToken", "v" + server.renderImagesVersion);
        return server.json(200, reply);
    }

    /** The schemes or integrations this instance's app may read, with their dates. */
    private Reply list(Call call, String kind, JsonArray all) throws HttpError {
        JsonObject app = appOf(instance(call));
        JsonArray items = new JsonArray();
        String latest = "";
        for (JsonElement id : app.getAsJsonArray(kind)) {
            JsonObject config = StandInData.find(all, "identifier", id.getAsString());
            if (config != null) {
                JsonObject item = new JsonObject();
                item.add("identifier", config.get("identifier"));
                item.add("dateLastUpdated", config.get("dateLastUpdated"));
                items.add(item);
                latest = config.get("dateLastUpdated").getAsString().compareTo(latest) > 0 ? config.get("dateLastUpdated").getAsString() : latest;
            }
        }
        JsonObject reply = new JsonObject();
        reply.add(kind, items);
        reply.addProperty("dateLastUpdated", latest);
        return server.json(200, reply);
    }

    /** A scheme or integration of the instance's app, as served (the server's own part left out). */
    private JsonObject allowed(Call call, String kind, JsonArray all, String id) throws HttpError {
        JsonObject app = appOf(instance(call));
        JsonObject config = StandInData.find(all, "identifier", id);
        boolean appHasIt = false;
        for (JsonElement allowedId : app.getAsJsonArray(kind)) {
            appHasIt |= allowedId.getAsString().equalsIgnoreCase(id);
        }
        if (config == null || !appHasIt) {
            throw new HttpError(404, "Unknown " + kind + " " + id + ".");
        }
        JsonObject copy = config.deepCopy();
        copy.remove("server");
        return copy;
    }

    /** A scheme with its key sets and QR code keys encrypted for the calling instance. */
    private Reply schemeAll(Call call) throws Exception {
        JsonObject scheme = allowed(call, "schemes", server.schemes, call.group(1));
        JsonObject own = StandInData.find(server.schemes, "identifier", call.group(1)).getAsJsonObject("server");
        String publicKey = instance(call).get("publicKey").getAsString();

        JsonObject keySet = server.keys.getAsJsonObject("scp02").getAsJsonObject(own.get("keySet").getAsString());
        JsonObject physical = new JsonObject();
        physical.add("keySetVersion", keySet.get("keySetVersion"));
        physical.addProperty("sessionKey", StandInCrypto.rsaEncrypt(publicKey, StandInData.hex(keySet.get("enc").getAsString())));
        physical.addProperty("macKey", StandInCrypto.rsaEncrypt(publicKey, StandInData.hex(keySet.get("mac").getAsString())));
        for (JsonElement type : scheme.getAsJsonArray("hardwareTypes")) {
            if (type.getAsJsonObject().get("identifier").getAsString().equals("jcop")) {
                JsonArray keys = new JsonArray();
                keys.add(physical);
                type.getAsJsonObject().getAsJsonObject("metadata").add("keys", keys);
            }
        }

        JsonObject qr = server.keys.getAsJsonObject("qr").getAsJsonObject(own.get("qrKeys").getAsString());
        JsonArray virtual = new JsonArray();
        JsonObject qrKey = virtualKey("QR Code Encryption Key");
        qrKey.addProperty("key", StandInCrypto.rsaEncrypt(publicKey, Base64.getDecoder().decode(qr.get("qrKey").getAsString())));
        qrKey.add("iv", qr.get("qrIv"));
        virtual.add(qrKey);
        JsonObject signing = virtualKey("Data Signing Key");
        signing.add("modulus", qr.getAsJsonObject("signing").get("modulus"));
        signing.add("exponent", qr.getAsJsonObject("signing").get("exponent"));
        virtual.add(signing);
        JsonObject dataKey = virtualKey("Data Encryption Key");
        dataKey.addProperty("key", StandInCrypto.rsaEncrypt(publicKey, Base64.getDecoder().decode(qr.get("dataKey").getAsString())));
        virtual.add(dataKey);
        JsonObject virtualReadMetadata = new JsonObject();
        virtualReadMetadata.add("keys", virtual);
        scheme.add("virtualReadMetadata", virtualReadMetadata);
        return server.json(200, scheme);
    }

    private static JsonObject virtualKey(String name) {
        JsonObject key = new JsonObject();
        key.addProperty("name", name);
        return key;
    }

    /** {"data": "<render items JSON>"}. */
    private Reply schemeRenderItems(Call call) throws HttpError {
        allowed(call, "schemes", server.schemes, call.group(1));
        JsonObject own = StandInData.find(server.schemes, "identifier", call.group(1)).getAsJsonObject("server");
        JsonObject reply = new JsonObject();
        reply.addProperty("data", server.gson.toJson(own.get("renderItems")));
        return server.json(200, reply);
    }

    // ---- cards ----

    private boolean appHasScheme(JsonObject instance, String scheme) throws HttpError {
        for (JsonElement id : appOf(instance).getAsJsonArray("schemes")) {
            if (id.getAsString().equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

    /** The card data JSON the SDK reads (common.CardData): the primary applet's blocks and each integration applet's. */
    JsonObject cardData(JsonObject card) {
        JsonObject scheme = new JsonObject();
        scheme.add("identifier", card.get("scheme"));
        JsonArray integrations = new JsonArray();
        for (JsonElement element : card.getAsJsonArray("applets")) {
            JsonObject applet = element.getAsJsonObject();
            JsonArray blocks = new JsonArray();
            for (JsonElement block : applet.getAsJsonArray("blocks")) {
                blocks.add(dataBlock(block.getAsJsonObject().get("index").getAsInt(), block.getAsJsonObject().get("type").getAsString(),
                        server.servedBlockBytes(block.getAsJsonObject())));
            }
            if (applet.has("integration")) {
                JsonObject integration = new JsonObject();
                integration.add("identifier", applet.get("integration"));
                integration.add("dataBlocks", blocks);
                integrations.add(integration);
            } else {
                scheme.add("dataBlocks", blocks);
            }
        }
        JsonObject data = new JsonObject();
        data.add("scheme", scheme);
        data.add("integrations", integrations);
        return data;
    }

    private static JsonObject dataBlock(int index, String type, byte[] bytes) {
        JsonObject block = new JsonObject();
        block.addProperty("index", index);
        block.addProperty("type", type);
        block.addProperty("data", Base64.getEncoder().encodeToString(bytes));
        return block;
    }

    /** A value of the card's core data (<Tag>value</>). */
    String cardValue(JsonObject card, String tag) {
        for (JsonElement applet : card.getAsJsonArray("applets")) {
            if (!applet.getAsJsonObject().has("integration")) {
                String text = new String(StandInData.stores(applet.getAsJsonObject(), server.images).get(0), StandardCharsets.UTF_8);
                int start = text.indexOf("<" + tag + ">");
                if (start >= 0) {
                    start += tag.length() + 2;
                    return text.substring(start, text.indexOf("</>", start));
                }
            }
        }
        return "";
    }

    private JsonObject cardByCplc(byte[] cplc) {
        String sent = StandInData.hex(cplc);
        for (JsonElement element : server.cards) {
            String own = element.getAsJsonObject().get("cplc").getAsString();
            if (sent.equals(own) || sent.equals(own + "9000") || sent.equals(own.substring(6))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject primaryApplet(JsonObject card) {
        for (JsonElement applet : card.getAsJsonArray("applets")) {
            if (!applet.getAsJsonObject().has("integration")) {
                return applet.getAsJsonObject();
            }
        }
        return null;
    }

    private byte[] checksum(JsonObject applet) {
        return StandInData.checksum(StandInData.stores(applet, server.images));
    }

    private static byte[] base64(JsonElement value) {
        return Base64.getMimeDecoder().decode(value.getAsString());
    }

    private Reply validatedData(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject body = call.json();
        JsonObject card = body.has("cplc") ? cardByCplc(base64(body.get("cplc"))) : null;
        if (card == null || !appHasScheme(instance, card.get("scheme").getAsString())) {
            throw new HttpError(406, "The card is not recognised.");
        }
        if (!body.has("aid") || !Arrays.equals(base64(body.get("aid")), StandInData.hex(primaryApplet(card).get("aid").getAsString()))) {
            throw new HttpError(406, "The card's applet is not the one issued on it.");
        }
        if (!card.get("status").getAsString().equals("active")) {
            throw new HttpError(406, "The card is no longer valid.");
        }
        List<String> sent = new ArrayList<>();
        if (body.has("appletCheckSums")) {
            for (JsonElement checksum : body.getAsJsonArray("appletCheckSums")) {
                sent.add(StandInData.hex(base64(checksum)));
            }
        }
        List<String> own = new ArrayList<>();
        for (JsonElement applet : card.getAsJsonArray("applets")) {
            own.add(StandInData.hex(checksum(applet.getAsJsonObject())));
        }
        sent.sort(null);
        own.sort(null);
        JsonObject reply = new JsonObject();
        boolean inSync = sent.equals(own);
        if (inSync) {
            reply.add("data", cardData(card));
        }
        reply.addProperty("isCardSyncRequired", !inSync);
        return server.json(200, reply);
    }

    private Reply staticQrData(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject body = call.json();
        String qr = body.has("qrCodeData") ? body.get("qrCodeData").getAsString() : "";
        for (JsonElement element : server.cards) {
            JsonObject card = element.getAsJsonObject();
            if (card.get("staticQr").getAsString().equalsIgnoreCase(qr.trim())
                    && appHasScheme(instance, card.get("scheme").getAsString())
                    && card.get("status").getAsString().equals("active")) {
                JsonObject reply = new JsonObject();
                reply.add("data", cardData(card));
                return server.json(200, reply);
            }
        }
        throw new HttpError(422, "The QR code is not valid.");
    }

    /** Active cards of the scheme whose registration number and surname match the fields given. */
    private List<JsonObject> findCards(String scheme, JsonObject fields) throws HttpError {
        String regno = fields != null && fields.has("regno") ? fields.get("regno").getAsString().trim() : "";
        String surname = fields != null && fields.has("surname") ? fields.get("surname").getAsString().trim() : "";
        if (regno.isEmpty() && surname.isEmpty()) {
            throw new HttpError(422, "Validation failed: give a regno or a surname.");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.cards) {
            JsonObject card = element.getAsJsonObject();
            if (card.get("scheme").getAsString().equalsIgnoreCase(scheme)
                    && card.get("status").getAsString().equals("active")
                    && (regno.isEmpty() || regno.equals(cardValue(card, "RegNo")))
                    && (surname.isEmpty() || surname.equalsIgnoreCase(cardValue(card, "Surname")))) {
                found.add(card);
            }
        }
        return found;
    }

    private Reply search(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject body = call.json();
        JsonArray results = new JsonArray();
        if (body.has("CardSchemes")) {
            for (JsonElement scheme : body.getAsJsonArray("CardSchemes")) {
                if (appHasScheme(instance, scheme.getAsString())) {
                    for (JsonObject card : findCards(scheme.getAsString(), body.getAsJsonObject("SearchFields"))) {
                        results.add(cardData(card));
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("resultList", results);
        return server.json(200, reply);
    }

    /** The card's data with the integration's search data (JSON) as that integration's block. */
    private Reply integrationSearch(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject body = call.json();
        String integrationId = body.has("IntegrationId") ? body.get("IntegrationId").getAsString() : "";
        String scheme = body.has("CardSchemeId") && !body.get("CardSchemeId").isJsonNull() ? body.get("CardSchemeId").getAsString() : "";
        boolean appHasIntegration = false;
        for (JsonElement id : appOf(instance).getAsJsonArray("integrations")) {
            appHasIntegration |= id.getAsString().equals(integrationId);
        }
        if (!appHasIntegration || !appHasScheme(instance, scheme)) {
            throw new HttpError(403, "This app may not search " + integrationId + " for " + scheme + ".");
        }
        List<JsonObject> found = findCards(scheme, body.getAsJsonObject("SearchFields"));
        if (found.isEmpty()) {
            throw new HttpError(406, "No card matches the search details.");
        }
        JsonObject card = found.get(0);
        JsonObject data = cardData(card);
        JsonArray integrations = new JsonArray();
        for (JsonElement integration : data.getAsJsonArray("integrations")) {
            if (!integration.getAsJsonObject().get("identifier").getAsString().equals(integrationId)) {
                integrations.add(integration);
            }
        }
        JsonObject searchData = card.has("searchData") ? card.getAsJsonObject("searchData") : new JsonObject();
        if (searchData.has(integrationId)) {
            JsonObject integration = new JsonObject();
            integration.addProperty("identifier", integrationId);
            JsonArray blocks = new JsonArray();
            blocks.add(dataBlock(0, "application/json", server.gson.toJson(searchData.get(integrationId)).getBytes(StandardCharsets.UTF_8)));
            integration.add("dataBlocks", blocks);
            integrations.add(integration);
        }
        data.add("integrations", integrations);
        JsonObject reply = new JsonObject();
        reply.add("searchResult", data);
        return server.json(200, reply);
    }

    // ---- sync ----

    private static final String SELECT_CARD_MANAGER = "00A4040000";
    private static final String GET_CPLC = "80CA9F7F00";

    private static String select(JsonObject applet) {
        String aid = applet.get("aid").getAsString();
        return String.format("00A40400%02X%s00", aid.length() / 2, aid);
    }

    /** An operation for the card: its name, a transaction id and its APDUs (hex, sent as base64). */
    private static JsonObject operation(SyncPlan plan, String name, List<String> apdus) {
        JsonObject operation = new JsonObject();
        operation.addProperty("name", name);
        String transaction = plan.id + "-" + (++plan.transactions);
        operation.addProperty("transaction", transaction);
        plan.expected.add(transaction);
        JsonArray commands = new JsonArray();
        for (String apdu : apdus) {
            commands.add(Base64.getEncoder().encodeToString(StandInData.hex(apdu)));
        }
        operation.add("apduCommands", commands);
        return operation;
    }

    private Reply operations(SyncPlan plan, String step, JsonObject... operations) {
        plan.step = step;
        JsonObject reply = new JsonObject();
        reply.addProperty("syncPlan", plan.id);
        JsonArray list = new JsonArray();
        for (JsonObject operation : operations) {
            list.add(operation);
        }
        reply.add("operations", list);
        return server.json(206, reply);
    }

    private static boolean ok(byte[] response) {
        return response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    private static byte[] data(byte[] response) {
        return Arrays.copyOf(response, Math.max(0, response.length - 2));
    }

    /**
     * POST /smartcards/sync. First the card's CPLC identifies it, then each applet's checksum shows
     * whether it holds the server's data; each applet that doesn't gets a secure channel (INITIALIZE
     * UPDATE, then EXTERNAL AUTHENTICATE) and its data stores rewritten. 204 when the card is up to date.
     */
    private Reply sync(Call call) throws Exception {
        JsonObject instance = instance(call);
        JsonObject body = call.json();
        if (!body.has("SyncPlan") || body.get("SyncPlan").isJsonNull()) {
            String aid = body.has("Aid") ? body.get("Aid").getAsString() : "";
            SyncPlan plan = new SyncPlan();
            for (JsonElement element : server.schemes) {
                JsonObject scheme = element.getAsJsonObject();
                for (JsonElement type : scheme.getAsJsonArray("hardwareTypes")) {
                    JsonArray applications = type.getAsJsonObject().getAsJsonObject("metadata").getAsJsonArray("applications");
                    if (applications.size() > 0 && applications.get(0).getAsString().equals(aid)
                            && appHasScheme(instance, scheme.get("identifier").getAsString())) {
                        plan.scheme = scheme.get("identifier").getAsString();
                    }
                }
            }
            if (plan.scheme == null) {
                throw new HttpError(501, "Unknown card type.");
            }
            plan.instance = instance.get("appInstanceIdentifier").getAsString();
            plans.put(plan.id, plan);
            return operations(plan, "cplc", operation(plan, "jcop.get_data", List.of(SELECT_CARD_MANAGER, GET_CPLC)));
        }

        SyncPlan plan = plans.get(body.get("SyncPlan").getAsString());
        if (plan == null || plan.complete || !plan.instance.equals(instance.get("appInstanceIdentifier").getAsString())) {
            throw new HttpError(410, "The sync plan has ended.");
        }
        List<List<byte[]>> answers = answers(plan, body);
        switch (plan.step) {
            case "cplc": {
                byte[] cplc = answers.get(0).get(1);
                JsonObject card = ok(cplc) ? cardByCplc(data(cplc)) : null;
                if (card == null || !card.get("scheme").getAsString().equals(plan.scheme)) {
                    throw new HttpError(404, "Unknown card.");
                }
                if (!card.get("status").getAsString().equals("active")) {
                    throw new HttpError(406, "The card is no longer valid.");
                }
                plan.cardId = card.get("id").getAsString();
                List<JsonObject> selects = new ArrayList<>();
                for (JsonElement applet : card.getAsJsonArray("applets")) {
                    selects.add(operation(plan, "jcop.select", List.of(select(applet.getAsJsonObject()))));
                }
                return operations(plan, "check", selects.toArray(new JsonObject[0]));
            }
            case "check": {
                JsonArray applets = server.card(plan.cardId).getAsJsonArray("applets");
                for (int i = 0; i < applets.size(); i++) {
                    byte[] answer = answers.get(i).get(0);
                    if (!ok(answer)) {
                        throw new HttpError(406, "The card lacks applet " + applets.get(i).getAsJsonObject().get("aid").getAsString() + ".");
                    }
                    if (!Arrays.equals(data(answer), checksum(applets.get(i).getAsJsonObject()))) {
                        plan.stale.add(applets.get(i).getAsJsonObject());
                    }
                }
                return next(plan);
            }
            case "open":
                return write(plan, answers);
            case "written": {
                for (List<byte[]> operation : answers) {
                    for (byte[] answer : operation) {
                        if (!ok(answer)) {
                            throw new HttpError(500, "The card refused an update.");
                        }
                    }
                }
                byte[] select = answers.get(answers.size() - 1).get(0);
                if (!Arrays.equals(data(select), checksum(plan.stale.get(0)))) {
                    throw new HttpError(500, "The card's data does not match after the update.");
                }
                plan.stale.remove(0);
                return next(plan);
            }
            default:
                throw new HttpError(500, "Sync plan in an unknown step.");
        }
    }

    /** The APDU answers of each operation, checked against the operations last sent. */
    private List<List<byte[]>> answers(SyncPlan plan, JsonObject body) throws HttpError {
        JsonArray operations = body.has("Operations") ? body.getAsJsonArray("Operations") : new JsonArray();
        if (operations.size() != plan.expected.size()) {
            throw new HttpError(400, "The answers do not match the operations sent.");
        }
        List<List<byte[]>> answers = new ArrayList<>();
        for (int i = 0; i < operations.size(); i++) {
            JsonObject operation = operations.get(i).getAsJsonObject();
            if (!plan.expected.get(i).equals(operation.get("Transaction").getAsString())) {
                throw new HttpError(400, "The answers do not match the operations sent.");
            }
            List<byte[]> responses = new ArrayList<>();
            for (JsonElement response : operation.getAsJsonArray("ApduResponses")) {
                responses.add(base64(response));
            }
            answers.add(responses);
        }
        plan.expected.clear();
        return answers;
    }

    /** Opens a secure channel to the next applet to update, or ends the sync. */
    private Reply next(SyncPlan plan) {
        if (plan.stale.isEmpty()) {
            plan.complete = true;
            return new Reply(204, null, null);
        }
        plan.hostChallenge = new byte[8];
        random.nextBytes(plan.hostChallenge);
        return operations(plan, "open",
                operation(plan, "jcop.select", List.of(select(plan.stale.get(0)))),
                operation(plan, "jcop.init_update", List.of("8050000008" + StandInData.hex(plan.hostChallenge) + "00")));
    }

    /** Checks the card cryptogram, then authenticates and rewrites the applet's data stores. */
    private Reply write(SyncPlan plan, List<List<byte[]>> answers) throws HttpError {
        JsonObject applet = plan.stale.get(0);
        byte[] init = answers.get(1).get(0);
        if (!ok(answers.get(0).get(0)) || !ok(init) || init.length < 30) {
            throw new HttpError(500, "The card did not open a secure channel.");
        }
        JsonObject keySet = server.keys.getAsJsonObject("scp02").getAsJsonObject(applet.get("keySet").getAsString());
        byte[] counter = Arrays.copyOfRange(init, 12, 14);
        byte[] cardChallenge = Arrays.copyOfRange(init, 14, 20);
        byte[] sessionEnc = StandInCrypto.sessionKey(StandInData.hex(keySet.get("enc").getAsString()), 0x82, counter);
        byte[] sessionMac = StandInCrypto.sessionKey(StandInData.hex(keySet.get("mac").getAsString()), 0x01, counter);
        if (!Arrays.equals(Arrays.copyOfRange(init, 20, 28), StandInCrypto.cardCryptogram(sessionEnc, plan.hostChallenge, counter, cardChallenge))) {
            throw new HttpError(500, "The card failed authentication.");
        }
        byte[] header = StandInData.hex("8482010010");
        byte[] hostCryptogram = StandInCrypto.hostCryptogram(sessionEnc, counter, cardChallenge, plan.hostChallenge);
        String externalAuthenticate = StandInData.hex(StandInData.concat(header, hostCryptogram,
                StandInCrypto.mac(sessionMac, StandInData.concat(header, hostCryptogram))));

        List<String> clear = new ArrayList<>();
        List<String> writes = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> store : StandInData.stores(applet, server.images).entrySet()) {
            clear.add(String.format("8080%02X00", store.getKey()));
            byte[] bytes = store.getValue();
            for (int record = 0; record * StandInData.RECORD_SIZE < bytes.length; record++) {
                byte[] chunk = Arrays.copyOfRange(bytes, record * StandInData.RECORD_SIZE, Math.min(bytes.length, (record + 1) * StandInData.RECORD_SIZE));
                writes.add(String.format("8082%02X%02X%02X", store.getKey(), record, chunk.length) + StandInData.hex(chunk));
            }
        }
        return operations(plan, "written",
                operation(plan, "jcop.ext_auth", List.of(externalAuthenticate)),
                operation(plan, "rplCore.init_datastores", clear),
                operation(plan, "rplCore.create_datastore", writes),
                operation(plan, "jcop.select", List.of(select(applet))));
    }

    private Reply syncedData(Call call) throws HttpError {
        JsonObject instance = instance(call);
        SyncPlan plan = plans.get(call.group(1));
        if (plan == null || !plan.complete || !plan.instance.equals(instance.get("appInstanceIdentifier").getAsString())) {
            throw new HttpError(404, "No completed sync plan " + call.group(1) + ".");
        }
        JsonObject reply = new JsonObject();
        reply.add("data", cardData(server.card(plan.cardId)));
        return server.json(200, reply);
    }

    // ---- the older card SDK (ManagementService_JSON v2) ----

    /** Its calls carry 'Authorization: ApiKey <the app's api key>'. */
    private boolean validApiKey(Call call) {
        return ("ApiKey " + server.getApiKey()).equals(call.header("Authorization"));
    }

    private void checkApiKey(Call call) throws HttpError {
        if (!validApiKey(call)) {
            throw new HttpError(401, "Authorization has been denied for this request.");
        }
    }

    private Reply doHeartbeat(Call call) throws HttpError {
        call.json();
        JsonObject reply = new JsonObject();
        reply.addProperty("ServiceIsUp", true);
        reply.addProperty("IsValidApiKey", validApiKey(call));
        JsonArray nodes = new JsonArray();
        nodes.add(server.getManagementUrl());
        reply.add("NodeURLs", nodes);
        return server.json(200, reply);
    }

    /** The card whose serial (from its CPLC, as the reader forms it) is this one. */
    private JsonObject cardBySerial(String serial) {
        for (JsonElement element : server.cards) {
            String cplc = element.getAsJsonObject().get("cplc").getAsString();
            if ((cplc.substring(6, 14) + cplc.substring(26, 46) + cplc.substring(62, 66)).equalsIgnoreCase(serial)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    /** SyncRequired when a data store status the reader read (less its status word) differs from the server's record. */
    private Reply checkSyncStatus(Call call) throws HttpError {
        checkApiKey(call);
        JsonObject body = call.json();
        JsonObject card = cardBySerial(text(body, "CardSerialNo"));
        JsonObject reply = new JsonObject();
        if (card == null) {
            reply.addProperty("SyncRequired", false);
            reply.addProperty("ErrorMessage", "The card is not recognised.");
            return server.json(200, reply);
        }
        // the reader sends the status of the primary applet's stores 0 and 1, as the card answers it
        Map<Integer, byte[]> stores = StandInData.stores(primaryApplet(card), server.images);
        boolean same = true;
        for (int store = 0; store < 2; store++) {
            byte[] bytes = stores.get(store);
            byte[] checksum = StandInData.checksum(Map.of(store, bytes));
            byte[] status = {(byte) store, 0, (byte) (bytes.length >> 8), (byte) bytes.length, 0, 0, 0, 0, checksum[0], checksum[1]};
            String field = "DS" + (store + 1) + "CheckSumCommandRX";
            same &= body.has(field) && Arrays.equals(status, base64(body.get(field)));
        }
        reply.addProperty("SyncRequired", !same);
        reply.add("ErrorMessage", null);
        return server.json(200, reply);
    }

    /** A command of the conversation as the reader reads it (a JSON string): fields base64, an APDU's split out. */
    private static String command(String type, String transaction, String message, String apduHex) {
        byte[] apdu = StandInData.hex(apduHex == null ? "00000000" : apduHex);
        int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(apdu.length, 5), Math.min(apdu.length, 5 + lc));
        byte le = apdu.length > 5 + lc ? apdu[5 + lc] : apdu.length == 5 ? apdu[4] : 0;
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject command = new JsonObject();
        command.addProperty("CommandType", type);
        command.addProperty("TransactionID", transaction);
        command.addProperty("Message", message);
        command.addProperty("HaltOnError", true);
        command.addProperty("LeaveCardOpen", true);
        command.addProperty("Class", b64.encodeToString(new byte[]{apdu[0]}));
        command.addProperty("Instruction", b64.encodeToString(new byte[]{apdu[1]}));
        command.addProperty("Parameter1", b64.encodeToString(new byte[]{apdu[2]}));
        command.addProperty("Parameter2", b64.encodeToString(new byte[]{apdu[3]}));
        command.addProperty("LengthIn", b64.encodeToString(new byte[]{(byte) lc}));
        command.addProperty("TXData", b64.encodeToString(data));
        command.addProperty("LengthExpected", b64.encodeToString(new byte[]{le}));
        command.addProperty("RXData", "");
        command.addProperty("NumReturnBytes", 2);
        JsonArray positive = new JsonArray();
        positive.add(b64.encodeToString(new byte[]{(byte) 0x90, 0}));
        command.add("PositiveReturnValues", positive);
        command.addProperty("SerialNumber", "");
        return new com.google.gson.Gson().toJson(command);
    }

    /** The card access commands of the plan's operations, in order (the transaction ids as the operations'). */
    private Reply commands(SyncPlan plan, String step, JsonObject... operations) {
        plan.step = step;
        JsonArray list = new JsonArray();
        for (JsonObject operation : operations) {
            for (JsonElement apdu : operation.getAsJsonArray("apduCommands")) {
                list.add(command("CardAccess", operation.get("transaction").getAsString(), operation.get("name").getAsString(),
                        StandInData.hex(Base64.getDecoder().decode(apdu.getAsString()))));
            }
        }
        return server.json(200, list);
    }

    private Reply endConversation(SyncPlan plan, String message) {
        plan.complete = true;
        JsonArray list = new JsonArray();
        list.add(command("EndConversation", plan.id, message, null));
        return server.json(200, list);
    }

    /** CardInserted: the card named by its serial; each of its applets is selected to read its checksum. */
    private Reply cardInserted(Call call) throws HttpError {
        checkApiKey(call);
        JsonObject body = call.json();
        JsonObject card = cardBySerial(text(body, "CardSerialNo"));
        SyncPlan plan = new SyncPlan();
        conversations.put(text(body, "StationID") + "/" + text(body, "CardReaderID"), plan);
        if (card == null || !card.get("status").getAsString().equals("active")) {
            plan.complete = true;
            JsonArray list = new JsonArray();
            list.add(command("AbortProcessing", plan.id, card == null ? "The card is not recognised." : "The card is no longer valid.", null));
            return server.json(200, list);
        }
        plan.cardId = card.get("id").getAsString();
        List<JsonObject> selects = new ArrayList<>();
        for (JsonElement applet : card.getAsJsonArray("applets")) {
            selects.add(operation(plan, "jcop.select", List.of(select(applet.getAsJsonObject()))));
        }
        return commands(plan, "check", selects.toArray(new JsonObject[0]));
    }

    /**
     * ProcessCommandListResponse: the card's answers to the commands last sent. Then, as the sync plan
     * does: stale applets get a secure channel and their data stores rewritten; the conversation ends
     * when the card holds the server's data.
     */
    private Reply processCommandListResponse(Call call) throws HttpError {
        checkApiKey(call);
        JsonObject body = call.json();
        SyncPlan plan = conversations.get(text(body, "StationID") + "/" + text(body, "CardReaderID"));
        if (plan == null || plan.complete) {
            throw new HttpError(410, "No card conversation for this reader.");
        }
        // the answers of each operation, in the order sent
        List<List<byte[]>> answers = new ArrayList<>();
        String last = null;
        for (JsonElement element : body.has("CompletedCommandList") ? body.getAsJsonArray("CompletedCommandList") : new JsonArray()) {
            JsonObject command = element.getAsJsonObject();
            String transaction = text(command, "TransactionID");
            if (!transaction.equals(last)) {
                answers.add(new ArrayList<>());
                last = transaction;
            }
            answers.get(answers.size() - 1).add(base64(command.get("RXData")));
        }
        if (answers.size() != plan.expected.size()) {
            throw new HttpError(400, "The answers do not match the commands sent.");
        }
        plan.expected.clear();
        switch (plan.step) {
            case "check": {
                JsonArray applets = server.card(plan.cardId).getAsJsonArray("applets");
                for (int i = 0; i < applets.size(); i++) {
                    byte[] answer = answers.get(i).get(0);
                    if (!ok(answer) || !Arrays.equals(data(answer), checksum(applets.get(i).getAsJsonObject()))) {
                        plan.stale.add(applets.get(i).getAsJsonObject());
                    }
                }
                break;
            }
            case "open": {
                Reply written = write(plan, answers);
                return commands(plan, plan.step, operationsOf(plan, written));
            }
            case "written": {
                for (List<byte[]> operation : answers) {
                    for (byte[] answer : operation) {
                        if (!ok(answer)) {
                            return endConversation(plan, "The card refused an update.");
                        }
                    }
                }
                plan.stale.remove(0);
                break;
            }
            default:
                throw new HttpError(500, "Card conversation in an unknown step.");
        }
        Reply next = next(plan);
        if (plan.complete) {
            JsonArray list = new JsonArray();
            list.add(command("ProductionJobOK", plan.id, "The card is up to date.", null));
            list.add(command("EndConversation", plan.id, "", null));
            return server.json(200, list);
        }
        return commands(plan, plan.step, operationsOf(plan, next));
    }

    /** The operations of a sync plan reply (206 with "operations"). */
    private JsonObject[] operationsOf(SyncPlan plan, Reply reply) {
        JsonArray operations = com.google.gson.JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("operations");
        JsonObject[] list = new JsonObject[operations.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = operations.get(i).getAsJsonObject();
        }
        return list;
    }

    /** FileDownload: {"FileID"} of a file attached to a card's qualification, answered as {ContentType, FileData (base64)}. */
    private Reply fileDownload(Call call) throws HttpError {
        checkApiKey(call);
        JsonObject file = server.file(text(call.json(), "FileID"));
        JsonObject reply = new JsonObject();
        reply.add("ContentType", file.get("contentType"));
        reply.addProperty("FileData", Base64.getEncoder().encodeToString(StandInData.blockBytes(file, server.images)));
        return server.json(200, reply);
    }

    /** "/Date(1234+0100)/" as milliseconds, or 0. */
    private static long jsonDate(String date) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Date\\((-?[0-9]+)").matcher(date);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** Hex of base64 colour bytes, or null. */
    private static String hexColour(JsonObject item, String name) {
        return item.has(name) ? StandInData.hex(base64(item.get(name))) : null;
    }

    /**
     * GetCardRenderData: the scheme's render items (as the older SDK names them: colours hex, the
     * transparent colour "R,G,B") and their images, when the scheme changed after lastUpdated.
     */
    private Reply cardRenderData(Call call) throws Exception {
        checkApiKey(call);
        JsonObject body = call.json();
        JsonObject scheme = StandInData.find(server.schemes, "identifier", text(body, "cardSchemeName"));
        if (scheme == null) {
            throw new HttpError(404, "Unknown scheme " + text(body, "cardSchemeName") + ".");
        }
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.UK);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long updated = iso.parse(scheme.get("dateLastUpdated").getAsString()).getTime();
        JsonArray items = new JsonArray();
        JsonArray images = new JsonArray();
        if (jsonDate(text(body, "lastUpdated")) < updated) {
            for (JsonElement element : scheme.getAsJsonObject("server").getAsJsonArray("renderItems")) {
                JsonObject own = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("CardRenderItemID", UUID.nameUUIDFromBytes((scheme.get("identifier").getAsString() + "/" + own.get("name").getAsString()).getBytes(StandardCharsets.UTF_8)).toString());
                item.add("CardRenderImageID", own.get("renderResourceId"));
                item.add("CardSchemeTypeName", scheme.get("shortName"));
                String[][] names = {{"name", "Name"}, {"displayOrder", "DisplayOrder"}, {"renderType", "RenderType"}, {"dataField", "DataField"},
                        {"dataConditions", "DataConditions"}, {"data", "Data"}, {"x", "X"}, {"y", "Y"}, {"width", "Width"}, {"height", "Height"},
                        {"font", "Font"}, {"fontSize", "FontSize"}, {"fontStyles", "FontStyles"}, {"hAlign", "HAlign"}, {"vAlign", "VAlign"},
                        {"thickness", "Thickness"}, {"isFront", "IsFront"}, {"isBackground", "IsBackground"}};
                for (String[] name : names) {
                    if (own.has(name[0])) {
                        item.add(name[1], own.get(name[0]));
                    }
                }
                item.addProperty("Colour", hexColour(own, "colour"));
                item.addProperty("FillColour", hexColour(own, "fillColour"));
                if (own.has("transparency")) {
                    byte[] rgb = base64(own.get("transparency"));
                    item.addProperty("Transparency", (rgb[0] & 0xff) + "," + (rgb[1] & 0xff) + "," + (rgb[2] & 0xff));
                }
                items.add(item);
                if (own.has("renderResourceId") && server.renderImages.containsKey(own.get("renderResourceId").getAsString())) {
                    JsonObject image = new JsonObject();
                    image.add("CardRenderImageID", own.get("renderResourceId"));
                    image.add("Data", server.renderImages.get(own.get("renderResourceId").getAsString()).get("data"));
                    image.add("Name", own.get("name"));
                    images.add(image);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("LastUpdated", "/Date(" + updated + ")/");
        reply.add("RenderItems", items);
        reply.add("RenderImages", images);
        reply.addProperty("Success", true);
        return server.json(200, reply);
    }
}

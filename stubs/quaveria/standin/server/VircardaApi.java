// Stand-in for the Vircarda card-data server's endpoints (under StandInServer.VIRCARDA), which can't be
// had here: ping, QR reader configuration, and card data for the read token of a dynamic QR code, which
// it also issues (encrypted with the scheme's QR code key, the token signed with its signing key).
package quaveria.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import quaveria.standin.StandInCrypto;
import quaveria.standin.StandInData;
import quaveria.standin.server.StandInServer.Call;
import quaveria.standin.server.StandInServer.HttpError;
import quaveria.standin.server.StandInServer.Reply;

final class VircardaApi {

    /** A read token is good from 5 minutes before to 10 minutes after its QR code's time stamp. */
    private static final long EARLY = 5 * 60 * 1000L;
    private static final long LATE = 10 * 60 * 1000L;

    private final StandInServer server;
    /** Issued read tokens: card id, payload id and time stamp. */
    private final Map<String, JsonObject> tokens = new HashMap<>();

    VircardaApi(StandInServer server) {
        this.server = server;
        String vc = StandInServer.VIRCARDA;
        server.route("POST", vc + "/api/serviceadmin/ping", call -> server.json(200, new JsonObject()));
        server.route("POST", vc + "/api/serviceadmin/GetQRReaderConfig", this::qrReaderConfig);
        server.route("POST", vc + "/api/CardData/GetCardDataFromReadToken", this::cardDataFromReadToken);
    }

    /** Calls carry 'Authorization: ApiKey <vircarda api key>'. */
    private void checkApiKey(Call call) throws HttpError {
        if (!("ApiKey " + server.getVircardaApiKey()).equals(call.header("Authorization"))) {
            throw new HttpError(401, "Authorization has been denied for this request.");
        }
    }

    private Reply qrReaderConfig(Call call) throws HttpError {
        checkApiKey(call);
        JsonObject config = new JsonObject();
        config.addProperty("serverDateTimeUTC", StandInServer.isoDate(System.currentTimeMillis()));
        config.add("timeWarningThresholdSeconds", server.settings.get("timeWarningThresholdSeconds"));
        return server.json(200, config);
    }

    private JsonObject qrKeys(JsonObject card) {
        JsonObject scheme = StandInData.find(server.schemes, "identifier", card.get("scheme").getAsString());
        return server.keys.getAsJsonObject("qr").getAsJsonObject(scheme.getAsJsonObject("server").get("qrKeys").getAsString());
    }

    /** {"si": scheme, "dt": AES(QR code key){ts, id, st = token + signature, cn, us, cs}} for the card. */
    String issueQrCode(JsonObject card, long timestamp) throws Exception {
        JsonObject keys = qrKeys(card);
        String token = UUID.randomUUID().toString();
        String payloadId = UUID.randomUUID().toString();
        JsonObject values = new JsonObject();
        values.addProperty("ts", String.valueOf(timestamp));
        values.addProperty("id", payloadId);
        values.addProperty("st", token + StandInCrypto.sign(keys.getAsJsonObject("signing").get("privateKey").getAsString(), token));
        values.addProperty("cn", server.management.cardValue(card, "RegNo"));
        values.addProperty("us", server.management.cardValue(card, "Firstname") + " " + server.management.cardValue(card, "Surname"));
        values.addProperty("cs", server.management.cardValue(card, "Scheme"));
        byte[] encrypted = StandInCrypto.aesCbc(Cipher.ENCRYPT_MODE, Base64.getDecoder().decode(keys.get("qrKey").getAsString()),
                Base64.getDecoder().decode(keys.get("qrIv").getAsString()), server.gson.toJson(values).getBytes(StandardCharsets.UTF_8));

        JsonObject issued = new JsonObject();
        issued.add("card", card.get("id"));
        issued.addProperty("payload", payloadId);
        issued.addProperty("timestamp", timestamp);
        tokens.put(token, issued);

        JsonObject qr = new JsonObject();
        qr.add("si", card.get("scheme"));
        qr.addProperty("dt", Base64.getEncoder().encodeToString(encrypted));
        return server.gson.toJson(qr);
    }

    /**
     * SUCCESS with the card's data AES-encrypted (IV = the request's iVKey) and signed, or REJECTED
     * for an unknown or expired token or a card no longer valid.
     */
    private Reply cardDataFromReadToken(Call call) throws Exception {
        checkApiKey(call);
        JsonObject body = call.json();
        JsonObject issued = body.has("cardReadToken") ? tokens.get(body.get("cardReadToken").getAsString()) : null;
        JsonObject reply = new JsonObject();
        long now = System.currentTimeMillis();
        if (issued == null || !body.has("payloadUniqueID") || !issued.get("payload").getAsString().equals(body.get("payloadUniqueID").getAsString())) {
            return rejected(reply, "This QR code is not recognised.");
        }
        long timestamp = issued.get("timestamp").getAsLong();
        if (now < timestamp - EARLY || now > timestamp + LATE) {
            return rejected(reply, "This QR code has expired.");
        }
        JsonObject card = server.card(issued.get("card").getAsString());
        if (!card.get("status").getAsString().equals("active")) {
            return rejected(reply, "This card is no longer valid.");
        }
        reply.addProperty("result", "SUCCESS");
        if (!body.has("noCardData") || !body.get("noCardData").getAsBoolean()) {
            String iv = body.has("iVKey") && !body.get("iVKey").isJsonNull() ? body.get("iVKey").getAsString() : "";
            if (iv.getBytes(StandardCharsets.UTF_8).length != 16) {
                throw new HttpError(400, "iVKey must be 16 characters.");
            }
            JsonObject keys = qrKeys(card);
            String cardData = server.gson.toJson(cardDataResponse(card));
            reply.addProperty("cardData", Base64.getEncoder().encodeToString(StandInCrypto.aesCbc(Cipher.ENCRYPT_MODE,
                    Base64.getDecoder().decode(keys.get("dataKey").getAsString()), iv.getBytes(StandardCharsets.UTF_8),
                    cardData.getBytes(StandardCharsets.UTF_8))));
            reply.addProperty("cardDataSignature", StandInCrypto.sign(keys.getAsJsonObject("signing").get("privateKey").getAsString(), cardData));
        }
        return server.json(200, reply);
    }

    private Reply rejected(JsonObject reply, String reason) {
        reply.addProperty("result", "REJECTED");
        reply.addProperty("rejectionReason", reason);
        return server.json(200, reply);
    }

    /** The card as Vircarda describes it: serial number, primary applet, integration applets as secondary ones. */
    private JsonObject cardDataResponse(JsonObject card) {
        String cplc = card.get("cplc").getAsString();
        JsonObject response = new JsonObject();
        response.addProperty("serialNumber", cplc.substring(6, 14) + cplc.substring(26, 46) + cplc.substring(62, 66));
        JsonArray secondary = new JsonArray();
        for (JsonElement element : card.getAsJsonArray("applets")) {
            JsonObject applet = element.getAsJsonObject();
            JsonObject described = new JsonObject();
            described.add("aid", applet.get("aid"));
            described.add("appletLoadName", applet.get("name"));
            JsonArray xml = new JsonArray();
            JsonArray image = new JsonArray();
            for (JsonElement block : applet.getAsJsonArray("blocks")) {
                JsonObject store = new JsonObject();
                store.add("index", block.getAsJsonObject().get("index"));
                store.addProperty("dataStore", Base64.getEncoder().encodeToString(server.servedBlockBytes(block.getAsJsonObject())));
                (block.getAsJsonObject().get("type").getAsString().startsWith("image/") ? image : xml).add(store);
            }
            described.add("xmlDataStores", xml);
            described.add("imageDataStores", image);
            if (applet.has("integration")) {
                secondary.add(described);
            } else {
                response.add("primaryApplet", described);
            }
        }
        response.add("secondaryApplets", secondary);
        response.add("thirdPartyApplets", new JsonArray());
        return response;
    }
}

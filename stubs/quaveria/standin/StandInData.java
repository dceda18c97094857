// Stand-in data for the card-data servers and the NFC cards that can't be had here: the JSON files under
// quaveria/standin/data (apps, schemes, integrations, cards, keys, images), read from the class path,
// and what the server and the card both compute from them.
package quaveria.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public final class StandInData {

    /** Bytes of one record of a card data store (what one READ DATA answers). */
    public static final int RECORD_SIZE = 240;

    private StandInData() {
    }

    /** A fresh copy of data/NAME.json. */
    public static JsonObject load(String name) {
        try (InputStream in = StandInData.class.getResourceAsStream("data/" + name + ".json")) {
            if (in == null) {
                throw new IllegalStateException("quaveria/standin/data/" + name + ".json is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The element of an array of objects whose member key equals value, or null. */
    public static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsString().equalsIgnoreCase(value)) {
                return object;
            }
        }
        return null;
    }

    /** The bytes of a card data block: its "text" (UTF-8) or its "image" (a name in images.json). */
    public static byte[] blockBytes(JsonObject block, JsonObject images) {
        if (block.has("text")) {
            return block.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        }
        return Base64.getDecoder().decode(images.getAsJsonObject(block.get("image").getAsString()).get("data").getAsString());
    }

    /** An applet's data stores, by index, as its data blocks give them. */
    public static Map<Integer, byte[]> stores(JsonObject applet, JsonObject images) {
        Map<Integer, byte[]> stores = new TreeMap<>();
        for (JsonElement block : applet.getAsJsonArray("blocks")) {
            stores.put(block.getAsJsonObject().get("index").getAsInt(), blockBytes(block.getAsJsonObject(), images));
        }
        return stores;
    }

    /**
     * An applet's checksum, which the card answers to SELECT: the first 8 bytes of SHA-1 over each
     * store (index, 2-byte length, data) in index order.
     */
    public static byte[] checksum(Map<Integer, byte[]> stores) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (Map.Entry<Integer, byte[]> store : new TreeMap<>(stores).entrySet()) {
                sha1.update(ByteBuffer.allocate(3).put(store.getKey().byteValue()).putShort((short) store.getValue().length).array());
                sha1.update(store.getValue());
            }
            return Arrays.copyOf(sha1.digest(), 8);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

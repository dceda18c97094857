package uk.co.ixtetix.android.smartcard.sdk.gson;

import android.util.Base64;

import java.lang.reflect.Type;

import o1.JsonDeserializationContext;
import o1.JsonDeserializer;
import o1.JsonElement;
import o1.JsonParseException;
import o1.JsonPrimitive;
import o1.JsonSerializationContext;
import o1.JsonSerializer;

/**
 * JSON adapter that stores byte arrays as Base64 strings. NO_WRAP on both sides keeps the value on
 * one line with no embedded newlines.
 */
public class ByteArrayToBase64TypeAdapter
        implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return Base64.decode(json.b(), Base64.NO_WRAP);
    }

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
    }
}

package com.brivaza.bfsdk.clientapi.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * A failed API call. Built by the client (code -1 for transport and parse failures) or read by
 * Gson from a reply's "code" and "message". The adapter reads those two keys itself, so Gson never
 * reflects into Throwable's private fields (refused on Java 9+ module rules).
 */
@JsonAdapter(APIError.Deserializer.class)
public class APIError extends Exception {

    private final int code;
    private final String message;

    public APIError(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    static class Deserializer implements JsonDeserializer<APIError> {
        @Override
        public APIError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            JsonElement code = o.get("code");
            JsonElement message = o.get("message");
            return new APIError(code == null || code.isJsonNull() ? 0 : code.getAsInt(),
                    message == null || message.isJsonNull() ? null : message.getAsString());
        }
    }
}

package com.dalnetix.socketio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

public class DSSocketUtils {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (error, type, context) -> {
                // A Throwable's fields are closed to reflection on newer JVMs: write its class and
                // message instead.
                JsonObject json = new JsonObject();
                json.addProperty("class", error.getClass().getName());
                json.addProperty("message", error.getMessage());
                return json;
            })
            .create();

    private DSSocketUtils() {
        // hidden constructor
        throw new UnsupportedOperationException(
                "Instantiation of this class is not permitted in case you are using reflection.");
    }

    /**
     * Converts an object to a pretty printed JSON string.
     *
     * @param object the object to convert to a string
     * @return the object as a JSON string
     */
    public static String deserializeObjectToString(Object object) {
        // The output is pretty-printed, so it spans several lines. For example, an args array
        // holding one string becomes a JSON array containing that string.
        return GSON.toJson(object);
    }
}

package com.dalnetix.socketio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DSSocketUtils {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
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

/*
 * Pulls the first value out of the array found in the second event argument and returns it as a
 * one-element JSONArray, or an empty one when there is nothing to take.
 */
package com.dalnetix.socketio;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventParser {

    public static JSONArray parseEvent(Object... args) throws Exception {
        JSONArray data = new JSONArray();
        // Needs at least two arguments; when args[1] is not an Object[] or is empty, the result
        // stays empty.
        if (args[1] instanceof Object[]) {  // specific case in Java
            Object[] values = (Object[]) args[1];
            if (values.length > 0) {
                // Only the first element is used: {"evt", {5L, "x"}} gives [5], while a null or
                // another type throws.
                if (values[0] instanceof Long) { // cast into primitives
                    data.put((long) values[0]);
                } else if (values[0] instanceof JSONObject) {
                    data.put(values[0]);
                } else if (values[0] instanceof String) {
                    data.put(values[0]);
                } else {
                    throw new Exception(values[0] != null ? "Unexpected response: " + values[0].toString() : "Unexpected response: null");
                }
            }
        }
        return data;
    }
}

/*
 * Calls the static helpers directly, with no server. parseEvent keeps only the first element of an
 * Object[] second argument, and accepts a Long, a String or a JSONObject, the same instance coming
 * back. It returns an empty result for an empty array or a non-array, and refuses an Integer with
 * "Unexpected response: 5". deserializeObjectToString writes JSON indented by two spaces, and
 * writes an exception as an object with its class name and message.
 */
package com.dalnetix.socketio;

import io.socket.engineio.client.EngineIOException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of EventParser and DSSocketUtils.
 */
public class HelpersTest {

    @Test
    public void parseEventKeepsTheFirstValueOfTheSecondArgument() throws Exception {
        assertEquals(5L, EventParser.parseEvent("event", new Object[]{5L, "ignored"}).get(0));
        JSONObject json = new JSONObject().put("key", "value");
        assertSame(json, EventParser.parseEvent("event", new Object[]{json}).get(0));
        assertEquals("text", EventParser.parseEvent("event", new Object[]{"text"}).get(0));
        assertEquals(0, EventParser.parseEvent("event", new Object[0]).length());
        assertEquals(0, EventParser.parseEvent("event", "not an array").length());
        try {
            // The literal 5 boxes to an Integer, unlike the 5L above, and an Integer is refused.
            EventParser.parseEvent("event", new Object[]{5});
            fail("an Integer was accepted");
        } catch (Exception expected) {
            assertEquals("Unexpected response: 5", expected.getMessage());
        }
    }

    @Test
    public void objectsBecomePrettyJson() {
        assertEquals("[\n  \"text\",\n  1\n]", DSSocketUtils.deserializeObjectToString(new Object[]{"text", 1}));
        assertEquals("[\n  {\n    \"class\": \"io.socket.engineio.client.EngineIOException\",\n    \"message\": \"refused\"\n  }\n]",
                DSSocketUtils.deserializeObjectToString(new Object[]{new EngineIOException("refused")}));
    }
}

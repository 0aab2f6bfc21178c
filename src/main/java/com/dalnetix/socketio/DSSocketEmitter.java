package com.dalnetix.socketio;

/**
 * Holds the listener type that DSSocketIOClient hands incoming events to.
 */
public class DSSocketEmitter {

    /**
     * Receives the arguments of an event.
     */
    public interface Listener {
        /**
         * For onAny listeners the event name comes first, then the payloads.
         */
        void call(Object... args);
    }
}

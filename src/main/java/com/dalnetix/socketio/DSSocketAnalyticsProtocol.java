package com.dalnetix.socketio;

/**
 * Protocol for analytics call.
 * 1. Connection related analytics
 * 2. Custom events from java socket
 */
public interface DSSocketAnalyticsProtocol {

    /**
     * TTCx callback set into DSSocketIO.
     * @param timeElapsed : total time taken by the socket to get connected.
     *                   It is calculated from the point socket.connect() is called.
     * @param retryCount : number of times socket tried to connect.
     *                   It is counted from the socket io reconnect attempts.
     */
    void timeToConnection(long timeElapsed, int retryCount);

    /**
     * Reports a disconnect with the time since the last measured connect began and the reconnect
     * attempts counted so far; the time is -1 if no measured connect has run.
     */
    void timeToDisconnection(long timeElapsed, int retryCount);

    /**
     * Reports a failed connect, where errorJson is the error arguments serialized to JSON; the
     * time is -1 if no measured connect has run.
     */
    void timeToConnectionError(String errorJson, long timeElapsed);

    /**
     * Callback provided in case we want the analytics to be notified for specific events.
     *
     * @param event       event name
     * @param timeElapsed time elapsed since socket connection
     */
    void timeToEvent(String event, long timeElapsed);
}

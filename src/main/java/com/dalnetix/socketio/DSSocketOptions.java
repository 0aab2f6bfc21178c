/*
 * Holds the options for a socket client as public mutable fields with defaults; DSSocketIO4 copies
 * them into io.socket options when it builds its socket, and toString lists most of them.
 */
package com.dalnetix.socketio;

/**
 * To create socket connection request and process.
 */
public class DSSocketOptions {
    /**
     * With these two defaults the client uses websocket transport only.
     */
    public boolean forceWebsockets = true;
    public boolean forcePolling = false;
    public boolean forceNew = false;

    public boolean secure = true;

    public boolean upgrade = true;
    public String path = null;
    public String query = null;


    public boolean reconnection = true;
    /**
     * Integer.MAX_VALUE lets reconnection go on with no practical limit.
     */
    public int reconnectionAttempts = Integer.MAX_VALUE;
    /**
     * These three values, and timeout below, are in milliseconds.
     */
    public long reconnectionDelay = 1000L;
    public long reconnectionDelayMax = 10000L;
    public double randomizationFactor = 0.5;
    public long timeout = 20000L;

    @Override
    public String toString() {
        return "SocketIOOptions( reconnection: " + reconnection + " reconnectionAttempts: " + reconnectionAttempts +
                " reconnectionDelay: " + reconnectionDelay + " reconnectionDelayMax: " + reconnectionDelayMax +
                " path: " + path + " query: " + query + " forceNew: " + forceNew +
                " forceWebsockets: " + forceWebsockets + " timeout: " + timeout + ")";
    }
}

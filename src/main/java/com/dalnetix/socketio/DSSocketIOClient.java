package com.dalnetix.socketio;

/**
 * Common contract for the socket io client implementations.
 *
 * @param <A> acknowledgment type used when emitting
 */
public abstract class DSSocketIOClient<A> {

    /**
     * Compares to connected value on socket.
     *
     * @return the value of connected.
     */
    public abstract boolean connected();

    /**
     * Compares to socketUrl on socket
     *
     * @return the value of websocket url.
     */
    public abstract String socketUrl();

    /**
     * Compares to socketOptions on socket
     *
     * @return the value of socket io options used to create WebScoket connection with Java client.
     */
    public abstract DSSocketOptions socketOptions();

    /**
     * Attempts to connect to the server.
     */
    public abstract void connect();

    /**
     * Attempts to reconnect to the server.
     */
    public abstract void reconnect();

    /**
     * Disconnect from the server.
     */
    public abstract void disconnect();


    /**
     * Register a new handler for all events.
     *
     * @param listener
     */
    public abstract void onAny(DSSocketEmitter.Listener listener);
    /**
     * Sends a message to the server.
     *
     * @param payload payload to be sent
     */
    public abstract void emit(String name, Object... payload);

    /**
     * Sends a message to the server.
     *
     * @param payload payload to be sent
     * @param ack     An acknowledgment to be executed by the server.
     */
    public abstract void emit(String name, Object[] payload, A ack);

    /**
     * Registers a new handler for the given event name.
     *
     * @param event event name
     * @param fn    event handler
     */
    public abstract void on(String event, DSSocketEmitter.Listener fn);

    /**
     * Registers a new handler for the given event name and unregisters
     * after being applied on the event, even when another listener is
     * registered afterwards.
     *
     * @param event event name
     * @param fn    event handler
     */
    public abstract void once(String event, DSSocketEmitter.Listener fn);


    /**
     * Removes all registered listeners.
     */
    public abstract void off();

    /**
     * Removes all registered listeners for a given event.
     *
     * @param event event name
     */
    public abstract void off(String event);


    /**
     * Removes the given listener for a given event.
     *
     * @param event event name
     * @param fn    event handler
     */
    public abstract void off(String event, DSSocketEmitter.Listener fn);

    /**
     * Disconnects the server.
     */
    public abstract void close();


    /**
     * Attempts to connect to the server with calculation of timetoconnectionx build in.
     *
     * @param events to measure
     */
    public abstract void connectWithMeasurement( String[] events, DSSocketAnalyticsProtocol socketAnalyticsProtocol );

}

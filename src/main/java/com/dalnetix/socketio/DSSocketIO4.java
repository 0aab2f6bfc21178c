/*
 * Wraps an io.socket client Socket behind the DSSocketIOClient contract, building it once per
 * constructor from DSSocketOptions converted into IO.Options. Plain calls such as emit, on and off
 * pass straight to that socket. connectWithMeasurement stores an analytics protocol and attaches
 * timing listeners for custom events and for connect, disconnect, connect error and reconnect
 * attempts, then records a start instant and connects. Each listener reports milliseconds since
 * that instant, and reconnect repeats the measured connect with the same event names while a
 * protocol is set.
 */
package com.dalnetix.socketio;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

public class DSSocketIO4 extends DSSocketIOClient<Ack> {
    public static final String TAG = "_DSSocketIO4_";
    private Socket mSocket;
    private String mSocketURL;
    private DSSocketOptions mOptions;
    /**
     * Set just before a measured connect and replaced on each one; while null, every elapsed time
     * reported is -1.
     */
    private Instant start = null;
    /**
     * Only retryListener changes this, adding one for each reconnect attempt event from the
     * manager.
     */
    private int retryCount = 0;
    /**
     * The listeners read this field when they fire, so a null here makes them report nothing.
     */
    public DSSocketAnalyticsProtocol mSocketAnalyticsProtocol = null;
    private static final String EVENT_ALL = "*";
    /**
     * Maps an event name to the timing listener made for it, so a later measured connect can
     * remove that same instance before adding it again; reconnect also passes these keys back as
     * the event list.
     */
    private HashMap<String,Emitter.Listener> customAnalyticsEvents = new HashMap<>();
    /**
     * Keeps one io.socket listener per listener given to on or once, so off can remove the same
     * instance.
     */
    private HashMap<DSSocketEmitter.Listener,Emitter.Listener> mListeners = new HashMap<>();


    private Emitter.Listener connectListener = args -> {
        if ( mSocketAnalyticsProtocol != null ) {
            mSocketAnalyticsProtocol.timeToConnection(connectionTimeElapsed(Instant.now()), retryCount);
        }
    };

    private Emitter.Listener disconnectListener = args -> {
        if ( mSocketAnalyticsProtocol != null ) {
            mSocketAnalyticsProtocol.timeToDisconnection(connectionTimeElapsed(Instant.now()), retryCount);
        }
    };

    private Emitter.Listener errorListener = args -> {
        if ( mSocketAnalyticsProtocol != null ) {
            mSocketAnalyticsProtocol.timeToConnectionError(DSSocketUtils.deserializeObjectToString(args), connectionTimeElapsed(Instant.now()));
        }
    };

    /**
     * This is attached to the manager from mSocket.io(), not to the socket, because reconnect
     * attempts are manager events.
     */
    private Emitter.Listener retryListener = args -> retryCount++;

    /**
     * Copies the timing and reconnection fields one to one, then picks transports from the two
     * force flags.
     */
    private IO.Options convertIOOptions(DSSocketOptions options) {
        IO.Options opts = new IO.Options();

        opts.forceNew = options.forceNew;
        opts.reconnection = options.reconnection;
        opts.reconnectionDelay = options.reconnectionDelay;
        opts.reconnectionDelayMax = options.reconnectionDelayMax;
        opts.reconnectionAttempts = options.reconnectionAttempts;
        opts.timeout = options.timeout;
        opts.secure = options.secure;
        opts.upgrade = options.upgrade;
        opts.randomizationFactor = options.randomizationFactor;

        // Both flags give polling then websocket, forcePolling alone polling only, and every other
        // combination websocket only.
        if (options.forceWebsockets && options.forcePolling) {
            opts.transports = new String[]{"polling", "websocket"};
        } else if (options.forcePolling) {
            opts.transports = new String[]{"polling"};
        } else {
            // The defaults (forceWebsockets true, forcePolling false) land here, giving websocket
            // only; both flags false also land here.
            opts.transports = new String[]{"websocket"};
        }

        // A null path or query leaves the library's own value in place.
        if (options.path != null) {
            opts.path = options.path;
        }

        if (options.query != null) {
            opts.query = options.query;
        }

        return opts;
    }

    /**
     * IO.socket only creates the socket; nothing connects until connect, reconnect or
     * connectWithMeasurement is called.
     */
    public DSSocketIO4(String socketURL, DSSocketOptions options) throws URISyntaxException {
        System.out.println("_DSSocketIO4_" + "Create new socket client with url: " + socketURL);

        mSocketURL = socketURL;
        mOptions = options;

        mSocket = IO.socket(socketURL, convertIOOptions(options));
    }

    public DSSocketIO4(URI socketURL, DSSocketOptions options) {
        System.out.println("_DSSocketIO4_" + "Create new socket client with url: " + socketURL);

        mSocketURL = socketURL.toString();
        mOptions = options;

        mSocket = IO.socket(socketURL, convertIOOptions(options));
    }

    /**
     * Uses a fresh DSSocketOptions, so the socket gets those field defaults.
     */
    public DSSocketIO4(String socketURL) throws URISyntaxException {
        System.out.println("_DSSocketIO4_" + "Create new socket client with url: " + socketURL);

        mSocketURL = socketURL;
        mOptions = new DSSocketOptions();

        mSocket = IO.socket(socketURL, convertIOOptions(mOptions));
    }

    public DSSocketIO4(URI socketURL) {
        System.out.println("_DSSocketIO4_" + "Create new socket client with url: " + socketURL);

        mSocketURL = socketURL.toString();
        mOptions = new DSSocketOptions();

        mSocket = IO.socket(socketURL, convertIOOptions(mOptions));
    }

    @Override
    public boolean connected() {
        if (mSocket == null) return false;
        return mSocket.connected();
    }

    @Override
    public String socketUrl() {
        return mSocketURL;
    }


    @Override
    public DSSocketOptions socketOptions() {
        return mOptions;
    }

    @Override
    public void connect() {

        // Returns early when already connected; unlike connectWithMeasurement this attaches no
        // timing listeners and leaves start unchanged.
        if (mSocket.connected()) {
            return;
        }
        System.out.println("_DSSocketIO4_" + "connecting socket..."+mSocketURL);
        mSocket.connect();
    }

    @Override
    public void reconnect() {
        if (mSocket.connected()) {
            return;
        }
        System.out.println("_DSSocketIO4_" + "reconnecting socket..." + mSocketURL);
        // With a protocol kept from an earlier measured connect, start is reset, so the times
        // count from this reconnect.
        if ( mSocketAnalyticsProtocol != null ) {
            System.out.println("_DSSocketIO4_" + "reconnecting socket with measurements..." + mSocketURL);
            this.connectWithMeasurement(customAnalyticsEvents.keySet().stream().toArray(String[]::new), mSocketAnalyticsProtocol );
        } else {
            mSocket.connect();
        }
    }

    @Override
    public void disconnect() {
        if (mSocket == null) return;
        System.out.println("_DSSocketIO4_" + "disconnecting socket..." + mSocketURL);
        mSocket.disconnect();
    }

    @Override
    public void onAny(final DSSocketEmitter.Listener listener) {
        if (mSocket == null) return;
        // Each call adds a new wrapper that is not kept in mListeners.
        mSocket.onAnyIncoming(args -> {
            listener.call(args);
        });
    }

    @Override
    public void emit(String event, Object... args) {
        if (mSocket == null) return;
        mSocket.emit(event, args);
    }

    @Override
    public void emit(String event, Object[] args, Ack ack) {
        if (mSocket == null) return;
        mSocket.emit(event, args, ack);
    }

    @Override
    public void on(String event, final DSSocketEmitter.Listener listener) {
        if (mSocket == null) return;
        // computeIfAbsent returns the same wrapper for the same listener object, so one listener
        // used on several events shares a wrapper.
        mSocket.on(event, mListeners.computeIfAbsent(listener, fn -> fn::call));
    }

    @Override
    public void once(String event, final DSSocketEmitter.Listener listener) {
        if (mSocket == null) return;
        mSocket.once(event, mListeners.computeIfAbsent(listener, fn -> fn::call));
    }

    @Override
    public void off(String event) {
        if (mSocket == null) return;
        mSocket.off(event);
    }

    @Override
    public void off(String event, final DSSocketEmitter.Listener listener) {
        if (mSocket == null) return;
        // The lookup finds the wrapper made by on or once only when the same listener object is
        // passed.
        mSocket.off(event, mListeners.computeIfAbsent(listener, fn -> fn::call));
    }

    @Override
    public void off() {
        if (mSocket == null) return;
        // Clears every listener on the socket, including the timing ones, while the retry listener
        // sits on the manager.
        mSocket.off();
    }

    @Override
    public void close() {
        if (mSocket == null) return;
        mSocket.close();
    }


    /**
     * As this method sets the emit listener with the socket, call it before connect () is called.
     * @see #connect()
     * @param events to measure
     */
    @Override
    public void connectWithMeasurement(String[] events, DSSocketAnalyticsProtocol socketAnalyticsProtocol) {

        // When already connected nothing changes: the protocol, event listeners and start stay as
        // they were.
        if (mSocket.connected()) {
            return;
        }
        // Stored even when null, and then no event or connection listeners are added here.
        this.mSocketAnalyticsProtocol = socketAnalyticsProtocol;
        if (events != null && this.mSocketAnalyticsProtocol != null) {
            for (String event :
                    events) {
                Emitter.Listener ln = customAnalyticsEvents.get(event);
                // An event seen before reuses its listener, removed first so repeated calls leave
                // one registration instead of stacking copies.
                if (ln != null) {
                    mSocket.off(event, ln);
                } else {
                    // The lambda captures this event name, so each listener reports its own event.
                    ln = args -> {
                        if (mSocketAnalyticsProtocol != null) {
                            mSocketAnalyticsProtocol.timeToEvent(event, connectionTimeElapsed(Instant.now()));
                        }
                    };
                    customAnalyticsEvents.put(event, ln);
                }
                mSocket.on(event, ln);
            }
        }

        setupConnectionMeasurement();

        System.out.println("_DSSocketIO4_" + "connecting socket..." + mSocketURL);
        // Taken after the listeners are attached and just before connect, so the elapsed times
        // exclude that setup.
        start = Instant.now();
        mSocket.connect();

    }

    private void setupConnectionMeasurement() {
        if (this.mSocketAnalyticsProtocol == null)
            return;
        if (errorListener != null) {
            // Each timing listener is removed before it is added, keeping one registration per
            // event across repeated measured connects.
            mSocket.off(Socket.EVENT_CONNECT_ERROR, errorListener);
        }
        mSocket.on(Socket.EVENT_CONNECT_ERROR, errorListener);
        if (connectListener != null) {
            mSocket.off(Socket.EVENT_CONNECT, connectListener);
        }
        mSocket.on(Socket.EVENT_CONNECT, connectListener);
        if (disconnectListener != null) {
            mSocket.off(Socket.EVENT_DISCONNECT, disconnectListener);
        }
        mSocket.on(Socket.EVENT_DISCONNECT, disconnectListener);
        if (retryListener != null) {
            mSocket.io().off(Manager.EVENT_RECONNECT_ATTEMPT, retryListener);
        }
        mSocket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, retryListener);
    }

    /**
     * Gives whole milliseconds since start: an event 1.5 seconds after a measured connect began
     * reports 1500, and -1 when start is null.
     */
    private long connectionTimeElapsed( Instant current ){
        if (start != null) {
            return Duration.between(start, current).toMillis();
        }
        return -1;
    }
}

/*
 * Drives DSSocketIO4 end to end over a real connection to a TestServer, which each test gets fresh
 * from startServer and which stop shuts down along with any client. The tests share mServer and
 * mClient. The helpers listen, connect and ask register queues as listeners, so that events
 * handled on the client's threads can be awaited on the test thread through next, with a five
 * second limit. connect must run before any emit, since it sets mClient and blocks until the
 * "connect" event. ask serves as a barrier before checking that a queue is still empty.
 */
package com.dalnetix.socketio;

import io.socket.client.Ack;
import io.socket.client.AckWithTimeout;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The jobs of DSSocketIO4, against the real Socket.IO server run in-process.
 */
public class DSSocketIO4Test {
    /**
     * Some tests replace this with a server on another path or port, and stop shuts down whichever
     * one is current.
     */
    private TestServer mServer;
    /**
     * Stays null until a test creates a client, which is why stop checks it before closing.
     */
    private DSSocketIO4 mClient;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash on a fixed one, and url()
        // reports the port that was chosen.
        mServer = new TestServer(0, "/socket.io");
    }

    @After
    public void stop() throws Exception {
        if (mClient != null) mClient.close();
        mServer.stop();
    }

    /**
     * Waits up to five seconds for the next item of the queue.
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout instead of throwing, and the assert turns that into a
        // failure with a readable message.
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing came in time", item);
        return item;
    }

    /**
     * Returns a queue that gets the payloads of every event of that name.
     */
    private BlockingQueue<Object[]> listen(String event) {
        BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        // Each event adds its whole argument array as one element, so one queue item holds every
        // payload of one event.
        mClient.on(event, queue::add);
        return queue;
    }

    private void connect(DSSocketIO4 client) throws InterruptedException {
        mClient = client;
        // The listener is attached before connecting, so a "connect" event that fires quickly
        // cannot be missed.
        BlockingQueue<Object[]> connects = listen("connect");
        mClient.connect();
        next(connects);
    }

    /**
     * Emits "ask" and waits for the server's answer, so every event the server sent before it has
     * been handled.
     */
    private void ask() throws InterruptedException {
        BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        // The cast picks the emit overload that takes an acknowledgement, and the empty array
        // sends the event with no payloads.
        mClient.emit("ask", new Object[0], (Ack) answers::add);
        next(answers);
    }

    @Test
    public void optionsReachTheSocket() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        ask();
        // After a full round trip through ask, a polling count of zero means no HTTP polling
        // request was ever made.
        assertEquals("the default client uses websocket only", 0, mServer.mPollingRequests.get());
        assertTrue(mServer.mWebSocketRequests.get() > 0);
        assertNotNull(mClient.socketOptions());
        mClient.close();

        // Only the server knows the Socket.IO path, so a new server is needed for "/custom", and
        // the old one is stopped first.
        mServer.stop();
        mServer = new TestServer(0, "/custom");
        DSSocketOptions options = new DSSocketOptions();
        options.path = "/custom";
        // TestServer stores the parsed query of the last connection, which is how "token" is read
        // back below.
        options.query = "token=abc";
        options.forceWebsockets = false;
        options.forcePolling = true;
        connect(new DSSocketIO4(mServer.url(), options));
        assertEquals("abc", mServer.mQuery.get("token"));
        ask();
        assertTrue(mServer.mPollingRequests.get() > 0);
        assertEquals("forcePolling alone uses polling only", 0, mServer.mWebSocketRequests.get());
    }

    @Test
    public void connectsDisconnectsAndConnectsAgain() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        assertTrue(mClient.connected());
        // These queues are made after the first connect, so they hold only the events that follow.
        BlockingQueue<Object[]> connects = listen("connect");
        BlockingQueue<Object[]> disconnects = listen("disconnect");
        mClient.disconnect();
        next(disconnects);
        assertFalse(mClient.connected());
        // After an explicit disconnect, reconnect fires "connect" again on the listeners already
        // attached.
        mClient.reconnect();
        next(connects);
        assertTrue(mClient.connected());
        // close also fires "disconnect" and leaves connected() false.
        mClient.close();
        next(disconnects);
        assertFalse(mClient.connected());
    }

    @Test
    public void emitSendsEveryPayload() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        BlockingQueue<Object[]> echoes = listen("echo");
        // The three payloads have different types, and the echo must keep their order and types,
        // so the 7 comes back as the Integer 7.
        mClient.emit("echo", "text", 7, new JSONObject().put("key", "value"));
        Object[] payloads = next(echoes);
        assertEquals(3, payloads.length);
        assertEquals("text", payloads[0]);
        assertEquals(7, payloads[1]);
        assertEquals("value", ((JSONObject) payloads[2]).getString("key"));
    }

    @Test
    public void acksGetTheAnswerOrTimeOut() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // args[0] is the value the server acknowledged with, "answer".
        mClient.emit("ask", new Object[]{"question"}, (Ack) args -> results.add(args[0]));
        assertEquals("answer", next(results));

        // The server answers within the 2000 ms, so onSuccess runs rather than onTimeout.
        mClient.emit("ask", new Object[0], new AckWithTimeout(2000) {
            @Override
            public void onSuccess(Object... args) {
                results.add("success " + args[0]);
            }

            @Override
            public void onTimeout() {
                results.add("timeout");
            }
        });
        assertEquals("success answer", next(results));

        // The server has no handler for "ignored", so no acknowledgement comes and onTimeout fires
        // after 200 ms, well inside next's five seconds.
        mClient.emit("ignored", new Object[0], new AckWithTimeout(200) {
            @Override
            public void onSuccess(Object... args) {
                results.add("success");
            }

            @Override
            public void onTimeout() {
                cancelTimer();
                results.add("timeout");
            }
        });
        assertEquals("timeout", next(results));
    }

    @Test
    public void listenersGetThePayloads() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        BlockingQueue<Object[]> first = new LinkedBlockingQueue<>();
        mClient.once("echo", first::add);
        BlockingQueue<Object[]> all = new LinkedBlockingQueue<>();
        mClient.onAny(all::add);
        BlockingQueue<Object[]> echoes = listen("echo");
        mClient.emit("echo", 1);
        mClient.emit("echo", 2);
        assertEquals(1, next(echoes)[0]);
        assertEquals(2, next(echoes)[0]);
        assertEquals(1, next(first)[0]);
        // This is checked only after both echoes have reached the later listener, so the check
        // relies on a second call to once having already happened by then.
        assertTrue("once got a second event", first.isEmpty());
        // Each onAny item is the event name followed by that event's payloads.
        assertArrayEquals(new Object[]{"echo", 1}, next(all));
        assertArrayEquals(new Object[]{"echo", 2}, next(all));
    }

    @Test
    public void offStopsOnlyWhatItNames() throws Exception {
        connect(new DSSocketIO4(mServer.url()));
        BlockingQueue<Object[]> removed = new LinkedBlockingQueue<>();
        // The same fn is attached twice, through on and through once, and after both off calls
        // neither registration may deliver.
        DSSocketEmitter.Listener fn = removed::add;
        mClient.on("echo", fn);
        mClient.once("echo", fn);
        BlockingQueue<Object[]> kept = listen("echo");
        mClient.off("echo", fn);
        mClient.off("echo", fn);
        mClient.emit("echo", 1);
        // Once kept has the echo, the event has been dispatched, so an empty removed shows fn was
        // not called.
        next(kept);
        assertTrue("off(event, fn) left fn attached", removed.isEmpty());

        BlockingQueue<Object[]> disconnects = listen("disconnect");
        // off with only a name removes every "echo" listener, kept's included.
        mClient.off("echo");
        mClient.emit("echo", 2);
        // The server disconnects on "bye", and waiting for that disconnect is taken as proof that
        // the echo of 2, sent earlier, has been handled.
        mClient.emit("bye");
        next(disconnects);
        assertTrue("off(event) left a listener attached", kept.isEmpty());

        // Connects the same client again, which waits for a fresh "connect" event.
        connect(mClient);
        BlockingQueue<Object[]> echoes = listen("echo");
        // off() with no arguments removes every listener, the one just added included. ask still
        // works as a barrier because it uses an acknowledgement, not a listener.
        mClient.off();
        mClient.emit("echo", 3);
        ask();
        assertTrue("off() left a listener attached", echoes.isEmpty());
    }

    @Test
    public void measuredConnectionReportsEachStep() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 gives a port with nothing listening on it,
        // so the first attempts are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server from startServer is stopped, because this test starts its own on the chosen
        // port later.
        mServer.stop();
        DSSocketOptions options = new DSSocketOptions();
        // A short fixed delay keeps each retry well within next's five second wait.
        options.reconnectionDelay = 100;
        options.reconnectionDelayMax = 100;
        mClient = new DSSocketIO4("http://127.0.0.1:" + port, options);
        BlockingQueue<Object[]> reports = new LinkedBlockingQueue<>();
        // Only "echo" is measured, so it is the only event that gets a timeToEvent report.
        mClient.connectWithMeasurement(new String[]{"echo"}, new DSSocketAnalyticsProtocol() {
            @Override
            public void timeToConnection(long timeElapsed, int retryCount) {
                reports.add(new Object[]{"connection", timeElapsed, retryCount});
            }

            @Override
            public void timeToDisconnection(long timeElapsed, int retryCount) {
                reports.add(new Object[]{"disconnection", timeElapsed, retryCount});
            }

            @Override
            public void timeToConnectionError(String errorJson, long timeElapsed) {
                reports.add(new Object[]{"error", timeElapsed, errorJson});
            }

            @Override
            public void timeToEvent(String event, long timeElapsed) {
                reports.add(new Object[]{event, timeElapsed});
            }
        });
        // The first report is awaited before the server starts, so at least one refused attempt is
        // reported.
        Object[] report = next(reports);
        // The server is started on the same port, so a later retry succeeds.
        mServer = new TestServer(port, "/socket.io");
        int errors = 0;
        // Counts each error report, and ends at the first report that is not an error.
        for (; report[0].equals("error"); report = next(reports), errors++) {
            assertTrue((long) report[1] >= 0);
            // The error JSON has to name EngineIOException, the class that DSSocketUtils writes
            // into serialized exceptions. The JSON itself is the failure message.
            assertTrue((String) report[2], ((String) report[2]).contains("EngineIOException"));
        }
        assertTrue(errors > 0);
        // The retry count must equal the errors seen, so three refused attempts give 3. The
        // elapsed time is copied from the report, so only the name and the count are compared.
        assertArrayEquals(new Object[]{"connection", report[1], errors}, report);
        assertTrue((long) report[1] >= 0);

        mClient.emit("echo");
        report = next(reports);
        assertEquals("echo", report[0]);
        assertTrue((long) report[1] >= 0);

        // The server's disconnect after "bye" has to produce a disconnection report.
        mClient.emit("bye");
        report = next(reports);
        assertEquals("disconnection", report[0]);
        assertTrue((long) report[1] >= 0);

        // A reconnect after the server-side disconnect is reported as a new connection.
        mClient.reconnect();
        assertEquals("connection", next(reports)[0]);
    }
}

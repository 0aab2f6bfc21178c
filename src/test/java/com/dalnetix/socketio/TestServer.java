package com.dalnetix.socketio;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the real io.socket Socket.IO v4 server in-process on 127.0.0.1, for the tests and the
 * example. It sends "echo" back with all its payloads, acknowledges "ask" with "answer", and
 * disconnects the client on "bye"; any other event is received and never acknowledged.
 */
public class TestServer {
    private final Server mServer;
    /**
     * HTTP requests that reached the Engine.IO servlet: polling only, as websocket upgrades are
     * taken by the upgrade filter.
     */
    public final AtomicInteger mPollingRequests = new AtomicInteger();
    /**
     * Websocket upgrade requests.
     */
    public final AtomicInteger mWebSocketRequests = new AtomicInteger();
    /**
     * The query of the last client that connected.
     */
    public volatile Map<String, String> mQuery;

    /**
     * Starts the server on the given port (0 for a free one), with Socket.IO at the given path.
     */
    public TestServer(int port, String path) throws Exception {
        EngineIoServer engineIo = new EngineIoServer();
        // Only the "/" namespace is served; each connecting socket gets its own handlers.
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            // Each new connection overwrites this, so it reflects only the latest client.
            mQuery = socket.getInitialQuery();
            socket.on("echo", payload -> socket.send("echo", payload));
            // The client must send "ask" with an ack: the callback is taken from the last payload.
            socket.on("ask", payload -> ((SocketIoSocket.ReceivedByLocalAcknowledgementCallback)
                    payload[payload.length - 1]).sendAcknowledgement("answer"));
            // The client receives a disconnect event.
            socket.on("bye", payload -> socket.disconnect(true));
        });

        // Bound to loopback only.
        mServer = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Websocket upgrades never get here, so this counts polling requests only.
                mPollingRequests.incrementAndGet();
                engineIo.handleRequest(request, response);
            }
        }), path + "/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, container) ->
                container.addMapping(path + "/*", (request, response) -> {
                    mWebSocketRequests.incrementAndGet();
                    return new JettyWebSocketHandler(engineIo);
                }));
        // The filter takes upgrade requests before the servlet sees them.
        WebSocketUpgradeFilter.configure(context);
        mServer.setHandler(context);
        mServer.start();
    }

    /**
     * The URL that clients connect to.
     */
    public String url() {
        // Reads the port actually bound, which resolves a requested port 0.
        return "http://127.0.0.1:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        // Frees the port, so a new server can bind it again.
        mServer.stop();
    }
}

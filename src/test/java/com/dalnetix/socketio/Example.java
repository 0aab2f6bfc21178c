/*
 * Sends both events from the "connect" listener, so they go out only once the client is connected,
 * and again on any later connect. Two latches order the shutdown. main waits until the echo and
 * the acknowledgement have both been counted, then disconnects and waits for the disconnection
 * report before it closes the client and stops the server. Each await stops after five seconds and
 * its result is ignored, so the example goes on even if something never arrives.
 */
package com.dalnetix.socketio;

import io.socket.client.AckWithTimeout;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the in-process server, connects a measured DSSocketIO4 to it, sends two events and prints
 * what comes back and every analytics report.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TestServer server = new TestServer(0, "/socket.io");
        DSSocketOptions options = new DSSocketOptions();
        options.query = "user=example";
        System.out.println("Options: " + options);
        DSSocketIO4 client = new DSSocketIO4(server.url(), options);

        // One count comes from the echo listener and one from either branch of the
        // acknowledgement, so a timeout still releases main.
        CountDownLatch answers = new CountDownLatch(2);
        CountDownLatch disconnected = new CountDownLatch(1);
        client.on("echo", payloads -> {
            System.out.println("echo came back with " + Arrays.toString(payloads));
            answers.countDown();
        });
        client.on("connect", payloads -> {
            client.emit("echo", "hello", 42);
            client.emit("ask", new Object[]{"question"}, new AckWithTimeout(2000) {
                @Override
                public void onSuccess(Object... answer) {
                    System.out.println("ack answered " + Arrays.toString(answer));
                    answers.countDown();
                }

                @Override
                public void onTimeout() {
                    cancelTimer();
                    System.out.println("ack timed out");
                    answers.countDown();
                }
            });
        });
        // Only "echo" is measured, so "ask" gives no timeToEvent report.
        client.connectWithMeasurement(new String[]{"echo"}, new DSSocketAnalyticsProtocol() {
            @Override
            public void timeToConnection(long timeElapsed, int retryCount) {
                System.out.println("timeToConnection " + timeElapsed + " ms, " + retryCount + " retries");
            }

            @Override
            public void timeToDisconnection(long timeElapsed, int retryCount) {
                System.out.println("timeToDisconnection " + timeElapsed + " ms, " + retryCount + " retries");
                disconnected.countDown();
            }

            @Override
            public void timeToConnectionError(String errorJson, long timeElapsed) {
                System.out.println("timeToConnectionError " + timeElapsed + " ms: " + errorJson);
            }

            @Override
            public void timeToEvent(String event, long timeElapsed) {
                System.out.println("timeToEvent " + event + " " + timeElapsed + " ms");
            }
        });
        answers.await(5, TimeUnit.SECONDS);
        // The disconnect triggers timeToDisconnection, which releases the second latch.
        client.disconnect();
        disconnected.await(5, TimeUnit.SECONDS);
        client.close();
        server.stop();
        // The client's HTTP threads stay idle for a minute before they end: do not wait for them.
        System.exit(0);
    }
}

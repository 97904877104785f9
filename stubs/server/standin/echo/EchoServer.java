/*
 * A plain WebSocket echo server on loopback (Java-WebSocket's server), the other end for the page's "websocket"
 * command: every text message is sent back as it came. Started by GameRunner and the WebSocket test.
 */
package standin.echo;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {
    public EchoServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    private final CountDownLatch listening = new CountDownLatch(1);

    /** Starts one and waits until it listens. */
    public static EchoServer listen(int port) throws InterruptedException {
        EchoServer server = new EchoServer(port);
        server.start();
        if (!server.listening.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the echo server does not listen on port " + port);
        }
        return server;
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}

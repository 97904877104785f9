/*
 * Runs the websocket command against an echo server on a free loopback port, since port 0 lets the
 * system choose. The steps are open, send with a quoted string that must come back escaped, close,
 * and send after close, which errors with "not open". With the server stopped, open fails with an
 * error followed by a close, so two replies are awaited.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.echo.EchoServer;

/** The page's websocket command against a WebSocket echo server on loopback (stubs/server/standin/echo). */
@RunWith(RobolectricTestRunner.class)
public class WebSocketCommandTest {
    @Test
    public void openSendCloseAndErrors() throws Exception {
        EchoServer echo = EchoServer.listen(0);
        String url = "ws://localhost:" + echo.getPort() + "/";
        try {
            Dot dot = DotHost.launch(true);
            assertEquals("[callCallback(1, {\"event\":\"open\"});]", ws(dot, "{\"cmd\":\"open\",\"callback\":1,\"url\":\"" + url + "\"}"));
            assertEquals("[callCallback(1, {\"event\":\"message\",\"data\":\"h\\\"i\"});]", ws(dot, "{\"cmd\":\"send\",\"callback\":1,\"data\":\"h\\\"i\"}"));
            assertEquals("[callCallback(1, {\"event\":\"close\",\"data\":\"\"});]", ws(dot, "{\"cmd\":\"close\",\"callback\":1}"));
            assertEquals("[callCallback(1, {\"event\":\"error\",\"data\":\"not open\"});]", ws(dot, "{\"cmd\":\"send\",\"callback\":1,\"data\":\"x\"}"));
            echo.stop();
            String refused = ws(dot, "{\"cmd\":\"open\",\"callback\":2,\"url\":\"" + url + "\"}", 2);
            // A regex is used because the connect failure text is not fixed; it only has to
            // contain "Connect".
            assertEquals(refused, true, refused.matches("\\[callCallback\\(2, \\{\"event\":\"error\",\"data\":\".*Connect.*\"\\}\\);, "
                    + "callCallback\\(2, \\{\"event\":\"close\",\"data\":\".*\"\\}\\);\\]"));
        } finally {
            // The finally block stops the server even when an assertion fails first.
            echo.stop();
        }
    }

    private static String ws(Dot dot, String args) {
        return ws(dot, args, 1);
    }

    private static String ws(Dot dot, String args, int replies) {
        return DotHost.command(dot, "nativefn:websocket" + args, replies).toString();
    }
}

package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ralnevan.android.analytics.EventReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotUrlLaunchTest {
    /** The events the SDK posts to its analytics endpoint (answered 204) until none comes for the timeout. */
    private static String posted(ServerSocket endpoint, int timeoutMillis) throws Exception {
        StringBuilder events = new StringBuilder();
        endpoint.setSoTimeout(timeoutMillis);
        while (true) {
            try (Socket s = endpoint.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                }
                events.append(body).append('\n');
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (java.net.SocketTimeoutException e) {
                return events.toString();
            }
        }
    }

    private static int launchUrlEvents(String events, String url) throws Exception {
        int count = 0;
        for (String line : events.split("\n")) {
            JSONObject event = line.isEmpty() ? null : new JSONObject(line);
            if (event != null && "launch_url".equals(event.optString("evid"))) {
                assertEquals(url, event.getJSONObject("evpl").getString("url"));
                count++;
            }
        }
        return count;
    }

    @Test
    public void aUrlLaunchHandsItsQueryToThePageAndAFoxUrlSendsLaunchUrlOnceThePlatformIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket analytics = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The platform SDK's development config sends its analytics to this machine.
            Files.write(new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug.internal.json").toPath(),
                    ("{\"regions\":{\"JP\":{\"hostConfig\":{\"analytics\":\"http://localhost:" + analytics.getLocalPort() + "\"}}}}")
                            .getBytes(StandardCharsets.UTF_8));
            String url = "dena-fox-obtareldot://open?item=5";
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, IntentProxyActivity.class).putExtra("from", "mail");
            Dot dot = DotHost.launch(true, view);
            assertEquals("[callCallback(1, {\"query\":{\"item\":\"5\",\"from\":\"mail\"}});]",
                    DotHost.command(dot, "nativefn:getUrlSchemeLog{\"callback\":1}").toString());

            // A URL while the game runs: the system resolves it to IntentProxyActivity, which hands it on.
            DotHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("obtareldot://open?item=6")));
            assertEquals("[callCallback(2, {\"query\":{\"item\":\"6\"}});]",
                    DotHost.command(dot, "nativefn:getUrlSchemeLog{\"callback\":2}").toString());

            EventReporter.getInstance().flush();
            assertEquals(1, launchUrlEvents(posted(analytics, 3000), url));
        }
    }
}

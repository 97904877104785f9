/*
 * Launches Dot through IntentProxyActivity with a URL and an extra, then reads the URL scheme log
 * through the bridge after each URL. The log holds the query parameters merged with the intent's
 * extras. Two more URLs arrive while the game runs and are passed on the same way. After a flush,
 * the analytics events reaching PlatformServer must contain exactly one launch_url event, carrying
 * the first URL. The server is stopped in finally, so a failing assertion does not leave it
 * running.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.analytics.EventReporter;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class DotUrlLaunchTest {
    /** The events the SDK posted to the platform stand-in's analytics endpoint, once none came for the timeout. */
    private static List<JSONObject> posted(PlatformServer server, int timeoutMillis) throws Exception {
        // The count is read, the app is settled for the timeout, and the loop ends when the count
        // did not change across a whole timeout. The start value -1 forces at least one round;
        // with 3000 ms, two equal reads three seconds apart end it.
        for (int seen = -1; seen != server.analyticsRequests().size(); DotHost.settle(timeoutMillis)) {
            seen = server.analyticsRequests().size();
        }
        return server.analyticsEvents();
    }

    /**
     * Ignores other events, asserts that each launch_url event's evpl holds the expected url, and
     * returns how many there were.
     */
    private static int launchUrlEvents(List<JSONObject> events, String url) throws Exception {
        int count = 0;
        for (JSONObject event : events) {
            if ("launch_url".equals(event.optString("evid"))) {
                assertEquals(url, event.getJSONObject("evpl").getString("url"));
                count++;
            }
        }
        return count;
    }

    @Test
    public void aUrlLaunchHandsItsQueryToThePageAndAFoxUrlSendsLaunchUrlOnceThePlatformIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformHost.start(); // the platform SDK's analytics go to the stand-in
        try {
            String url = "dena-fox-obtareldot://open?item=5";
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, IntentProxyActivity.class).putExtra("from", "mail");
            Dot dot = DotHost.launch(true, view);
            // The launch extra from=mail is merged with the URL's item=5 into one query object.
            assertEquals("[callCallback(1, {\"query\":{\"item\":\"5\",\"from\":\"mail\"}});]",
                    DotHost.command(dot, "nativefn:getUrlSchemeLog{\"callback\":1}").toString());

            // A URL while the game runs: the system resolves it to IntentProxyActivity, which hands it on.
            DotHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("obtareldot://open?item=6")));
            assertEquals("[callCallback(2, {\"query\":{\"item\":\"6\"}});]",
                    DotHost.command(dot, "nativefn:getUrlSchemeLog{\"callback\":2}").toString());

            DotHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("obtareldot://open?q=a%22b")).putExtra("n", 1));
            // The %22 is decoded into a quote and escaped again in the JSON, and the int extra
            // stays a number.
            assertEquals("[callCallback(3, {\"query\":{\"q\":\"a\\\"b\",\"n\":1}});]",
                    DotHost.command(dot, "nativefn:getUrlSchemeLog{\"callback\":3}").toString());

            // Flushing sends the queued events; of the three URLs, only the first one's scheme
            // yields a launch_url event, and only once.
            EventReporter.getInstance().flush();
            assertEquals(1, launchUrlEvents(posted(server, 3000), url));
        } finally {
            server.stop();
        }
    }
}

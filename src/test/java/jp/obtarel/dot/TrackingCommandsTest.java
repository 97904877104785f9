/*
 * Sends analytics and F.O.X commands to a launched Dot as "nativefn:" URLs, then reads back what
 * they produced: the EasyTracker's recorded hits and the F.O.X calls kept as a JSON array in the
 * "jp.appAdForce.android" preferences. Both records are turned into strings and compared with
 * whole expected lists, so the order of the commands in the test is also the order being checked.
 * The hit check has to wait, because one of the hits is sent from another thread.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralnevan.android.PlatformHost;

import static org.robolectric.Shadows.shadowOf;

/** Analytics and F.O.X commands through the page, against their stand-ins' records. */
@RunWith(RobolectricTestRunner.class)
public class TrackingCommandsTest {
    @Test
    public void analyticsHitsAndFoxCalls() throws Exception {
        Dot dot = DotHost.launch(true);
        command(dot, "sendCreateEvent{\"category\":\"stage\",\"action\":\"clear\",\"label\":\"3\",\"value\":\"120\"}");
        command(dot, "sendScreenName{\"name\":\"result\"}");
        // A page of a screen URL (screen.1.url /mypage.*) that finishes loading is reported (from a new thread);
        // another is not.
        WebView webView = DotHost.webView(dot);
        // The test calls onPageFinished on the client the WebView was given, so no page loads.
        // Only the /mypage/ URL matches a screen URL, and it is reported as screen "mypage". The
        // /shop call must add no hit.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:18080/mypage/items");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:18080/shop");
        // There are three hits: the event, "result" and "mypage". The mypage hit comes from a new
        // thread, so without this wait the later commands and the final assertion could run before
        // it is recorded.
        PlatformHost.await(() -> hits().size() == 3);
        // The sample rate goes with the hits after it.
        command(dot, "setSampleRate{\"rate\":\"25\"}");
        command(dot, "sendScreenName{\"name\":\"again\"}");
        // Keys print in alphabetical order because hits() copies each hit into a TreeMap. &sf=25.0
        // appears only on the fourth hit, so a sample rate set later does not change hits already
        // recorded.
        assertEquals("[{&ea=clear, &ec=stage, &el=3, &ev=120, &t=event}, {&cd=result, &t=appview}, "
                + "{&cd=mypage, &t=appview}, {&cd=again, &sf=25.0, &t=appview}]", hits().toString());

        // The URL_PARAM_SKU, URL_PARAM_PRICE and URL_PARAM_CURRENCY names are expected as "_sku",
        // "_price" and "_currency". The name "level" stays as it is, and an empty value leaves
        // params empty, as in cvPointId 5.
        command(dot, "foxSendLtv{\"cvpointId\":\"1\",\"paramName\":\"URL_PARAM_SKU\",\"paramValue\":\"gem100\"}");
        command(dot, "foxSendLtv{\"cvpointId\":\"2\",\"paramName\":\"URL_PARAM_PRICE\",\"paramValue\":\"480\"}");
        command(dot, "foxSendLtv{\"cvpointId\":\"3\",\"paramName\":\"URL_PARAM_CURRENCY\",\"paramValue\":\"JPY\"}");
        command(dot, "foxSendLtv{\"cvpointId\":\"4\",\"paramName\":\"level\",\"paramValue\":\"9\"}");
        command(dot, "foxSendLtv{\"cvpointId\":\"5\",\"paramName\":\"level\",\"paramValue\":\"\"}");
        command(dot, "foxSendEvent{\"eventName\":\"tutorial_end\",\"action\":\"done\",\"label\":\"t1\",\"value\":\"1\"}");
        // Because the event name is empty, no call is expected, so the list ends with the single
        // tutorial_end sendEvent.
        command(dot, "foxSendEvent{\"eventName\":\"\",\"action\":\"dropped\",\"label\":\"x\",\"value\":\"0\"}");
        // The string ids and values go in, but the expected records hold numbers: cvPointId 1 and
        // value 1.
        assertEquals("[{\"call\":\"sendLtvConversion\",\"cvPointId\":1,\"params\":{\"_sku\":\"gem100\"}}, "
                + "{\"call\":\"sendLtvConversion\",\"cvPointId\":2,\"params\":{\"_price\":\"480\"}}, "
                + "{\"call\":\"sendLtvConversion\",\"cvPointId\":3,\"params\":{\"_currency\":\"JPY\"}}, "
                + "{\"call\":\"sendLtvConversion\",\"cvPointId\":4,\"params\":{\"level\":\"9\"}}, "
                + "{\"call\":\"sendLtvConversion\",\"cvPointId\":5,\"params\":{}}, "
                + "{\"call\":\"sendEvent\",\"eventName\":\"tutorial_end\",\"action\":\"done\",\"label\":\"t1\",\"value\":1}]",
                fox().toString());
    }

    private static void command(Dot dot, String command) {
        DotHost.command(dot, "nativefn:" + command);
    }

    /** The analytics hits without the tracker's own ids. */
    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        // getInstance returns a single shared tracker, so getHits gives every hit the app has sent
        // so far, oldest first.
        for (Map<String, String> hit : EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getHits()) {
            // The TreeMap gives each hit a fixed key order for toString. The tracking id and
            // client id are removed because the client id is a random UUID made per install.
            Map<String, String> sorted = new TreeMap<String, String>(hit);
            sorted.remove(Fields.TRACKING_ID);
            sorted.remove(Fields.CLIENT_ID);
            hits.add(sorted.toString());
        }
        return hits;
    }

    /** The F.O.X stand-in's LTV and event calls. */
    private static List<String> fox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If nothing has been recorded, the "[]" default gives an empty list.
        JSONArray records = new JSONArray(app.getSharedPreferences("jp.appAdForce.android", Context.MODE_PRIVATE).getString("records", "[]"));
        List<String> calls = new ArrayList<String>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Only sendLtv* and sendEvent calls are kept, so any other recorded call does not
            // affect the comparison.
            if (record.getString("call").startsWith("sendLtv") || record.getString("call").equals("sendEvent")) {
                calls.add(record.toString());
            }
        }
        return calls;
    }
}

package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.PlatformHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** The game page's platform commands (DotWebViewClient) answered from the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCommandsTest {

    @Test
    public void platformCommandsAnswerFromTheServer() throws Exception {
        PlatformServer server = PlatformHost.start();
        Dot dot = DotHost.launch(true);
        assertEquals(reply(1, "{\"success\":false,\"reason\":\"Not logged in\"}"),
                DotHost.command(dot, "nativefn:userInfo{\"callback\":1}", 1));

        PlatformHost.login("p1");
        server.setBalance("p1", 120);
        assertEquals(reply(2, "{\"success\":true,\"id\":\"p1\"}"),
                DotHost.command(dot, "nativefn:peopleGetCurrentUser{\"callback\":2}", 1));
        assertEquals(reply(3, "{ \"success\":true,\"balance\":\"120\"}"),
                DotHost.command(dot, "nativefn:getBalance{\"callback\":3}", 1));
        assertEquals(reply(4, "{\"success\":true}"),
                DotHost.command(dot, "nativefn:setRemoteNotificationsEnabled{\"enabled\":true,\"callback\":4}", 1));
        assertEquals(reply(5, "{\"success\":true, \"enabled\":true}"),
                DotHost.command(dot, "nativefn:getRemoteNotificationsEnabled{\"callback\":5}", 1));
        assertEquals(reply(6, "{\"success\":true, \"eventID\":'stage_clear'}"),
                DotHost.command(dot, "nativefn:sendAdCustomEvent{\"eventID\":\"stage_clear\",\"callback\":6}", 1));
        assertEquals(Arrays.asList("stage_clear"), server.customEvents());
        server.stop();
    }

    /**
     * Wraps one expected reply in a one-element list, e.g. reply(2, X) gives ["callCallback(2,
     * X);"].
     */
    private static List<String> reply(int callback, String json) {
        return Arrays.asList("callCallback(" + callback + ", " + json + ");");
    }
}

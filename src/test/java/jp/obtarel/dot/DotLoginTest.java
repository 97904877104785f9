/*
 * Runs the login flows against a PlatformServer started by PlatformHost. These are the boot's SDK
 * login, a restart that only asks for the login status, the page's logout with its confirmation,
 * and three page logins: one cancelled, one completed with nobody logged in, and one completed as
 * u2. Progress is followed through the URLs the WebViews load, which waitFor gathers into the
 * loaded field and consumes up to each match. PlatformProxyUtil.Logined and
 * DotWebViewClient.UserId are static state read after each step.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.sphybrid.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/** The game's login session: the boot's login, restart, the page's ralnevanLogout and ralnevanLogin. */
@RunWith(RobolectricTestRunner.class)
public class DotLoginTest {
    /**
     * Loads taken from DotHost but not yet matched stay here, so a later waitFor can still find
     * them.
     */
    private final List<String> loaded = new ArrayList<String>();

    @Test
    public void bootLoginRestartLogoutAndThePagesLogin() throws Exception {
        PlatformServer server = PlatformHost.start();
        AppConfig.init(RuntimeEnvironment.getApplication());
        CookieManager.getInstance().setCookie(AppConfig.makeGameServerURL(""), "tutorial_end=1"); // an earlier run's
        Dot dot = DotHost.launch(true);
        // The boot opens the SDK login page, and its query must carry a duid parameter.
        assertTrue(waitFor("/_sdk_login?").contains("&duid="));
        PlatformHost.navigate(PlatformHost.dialogWebView(), PlatformHost.login("u1"));
        assertEquals(AppConfig.getStartPageURL(), waitFor(AppConfig.getStartPageURL()));
        assertTrue(PlatformProxyUtil.Logined);
        assertEquals("u1", DotWebViewClient.UserId);

        // Discarding the calls made during the boot leaves only those caused by the lifecycle
        // round trip.
        server.takeCalls();
        DotHost.dot.pause().stop().restart().start().resume();
        List<String> calls = new ArrayList<String>();
        // await returns once a call has arrived; the extra settle and take then catch any later
        // ones, so the assertion proves exactly one call and no login dialog.
        PlatformHost.await(() -> calls.addAll(server.takeCalls()) || !calls.isEmpty());
        DotHost.settle(500);
        calls.addAll(server.takeCalls());
        assertEquals("[auth.getLoginStatus]", calls.toString());
        assertNull(PlatformHost.dialogWebView());

        DotHost.console(dot, "nativefn:ralnevanLogout{}");
        DotHost.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AppConfig.getStartPageURL(), waitFor(AppConfig.getStartPageURL()));
        assertFalse(PlatformProxyUtil.Logined);
        assertEquals("", DotWebViewClient.UserId);

        DotHost.console(dot, "nativefn:ralnevanLogin{\"path\":\"/mypage\",\"callback\":7}");
        waitFor("/_sdk_login?");
        ShadowDialog.getLatestDialog().cancel();
        // A cancelled login dialog still answers the page, with callback 7 and success false.
        assertTrue(waitFor("callCallback(").contains("callCallback(7, {\"success\":false});"));

        DotHost.console(dot, "nativefn:ralnevanLogin{\"path\":\"/mypage\",\"callback\":8}");
        waitFor("/_sdk_login?");
        PlatformHost.navigate(PlatformHost.dialogWebView(), "/login_complete"); // nobody logged in: an error
        assertTrue(waitFor("callCallback(").contains("callCallback(8, {\"success\":false});"));

        DotHost.console(dot, "nativefn:ralnevanLogin{\"path\":\"/mypage\",\"callback\":9}");
        waitFor("/_sdk_login?");
        PlatformHost.navigate(PlatformHost.dialogWebView(), PlatformHost.login("u2"));
        // On success the requested path is loaded on the game server first, and callback 9 with
        // success true comes after it in the load order.
        assertEquals(AppConfig.makeGameServerURL("/mypage"), waitFor("/mypage"));
        assertTrue(waitFor("callCallback(").contains("callCallback(9, {\"success\":true});"));
        assertEquals("u2", DotWebViewClient.UserId);
        server.stop();
    }

    /** Runs the app until the WebViews load a URL containing part; gives it, and drops what was loaded before. */
    private String waitFor(String part) {
        // Polls for up to ten seconds of wall-clock time, settling the app for 50 ms between
        // rounds. A match removes that entry and every earlier one, so a URL loaded twice needs
        // two waits. A timeout throws AssertionError naming the part.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            loaded.addAll(DotHost.takeLoaded());
            for (int i = 0; i < loaded.size(); i++) {
                if (loaded.get(i).contains(part)) {
                    String url = loaded.get(i);
                    loaded.subList(0, i + 1).clear();
                    return url;
                }
            }
            DotHost.settle(50);
        }
        throw new AssertionError("nothing loaded with " + part);
    }
}

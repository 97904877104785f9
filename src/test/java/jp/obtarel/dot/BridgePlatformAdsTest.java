/*
 * Checks the platform commands and the ads against the platform server started by PlatformHost,
 * with user u1 logged in. It reads immediate replies with reply(), replies that need the server
 * with replyLater(), and screens from the activity queue, whose default_url extra dashboardPage
 * reduces to path and query. It then reads dialogs through ShadowDialog and the icon list from the
 * game frame. Steps depend on earlier ones: the listener set, the invite dialog, the ad added and,
 * last, the server stopped.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/** The platform commands (screens, community button, dashboard listener, player inviter, easy login) and the ads. */
@RunWith(RobolectricTestRunner.class)
public class BridgePlatformAdsTest {
    private Dot dot;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void platformScreensAndAds() throws Exception {
        PlatformServer server = PlatformHost.start();
        dot = DotHost.launch(true);
        // Logging in as u1 is what puts user_id=u1 into the profile page's URL.
        PlatformHost.login("u1");
        app.clearNextStartedActivities();

        assertEquals("[callCallback(1, {});]", reply("executeUserUpgrade{\"callback\":1}"));

        // The dashboard listener hears the dashboard open and close, until it is reset.
        assertEquals("[callCallback(4, {\"error\":false});]",
                reply("setRalnevanDashboardListener{\"onOpenCallback\":2,\"onDismissCallback\":3,\"onErrorCallback\":4}"));
        // Opening the profile fires the listener's open callback 2.
        assertEquals("[callCallback(2, {});]", replyLater("ralnevanProfile{}"));
        Intent profile = app.getNextStartedActivity();
        assertEquals("/_profile?user_id=u1", dashboardPage(profile));
        // Pressing back on the dashboard closes it, which fires the dismiss callback 3.
        Robolectric.buildActivity(RalnevanDashboardActivity.class, profile).setup().get().onBackPressed();
        assertEquals("[callCallback(3, {});]", DotHost.replies(1).toString());
        // Reset, it hears nothing: once the contact page has opened, a later command's reply comes alone.
        DotHost.console(dot, "nativefn:resetRalnevanDashboardListener{}");
        // console() does not settle, so nextStarted() waits up to 10 s for the contact screen.
        DotHost.console(dot, "nativefn:ralnevanContact{}");
        assertEquals("/thisgame/inquiry?app_id=1", dashboardPage(DotHost.nextStarted()));
        DotHost.console(dot, "nativefn:isNetworkEnable{\"callback\":0}");
        // Only the network reply arrives, which shows that the reset listener sent no open
        // callback.
        assertEquals("[callCallback(0, { \"isConnected\":true});]", DotHost.replies(1).toString());
        reply("ralnevanLegal{}");
        assertEquals("/thisgame/tokushoho?app_id=1", dashboardPage(app.getNextStartedActivity()));
        reply("showCommunity{}");
        Intent community = app.getNextStartedActivity();
        assertEquals(RalnevanDashboardActivity.class.getName() + " null",
                community.getComponent().getClassName() + " " + community.getStringExtra("default_url"));

        reply("setRalnevanButtonVisible{\"visible\":true}");
        CommunityButton button = PlatformHost.find(dot.getWindow().getDecorView(), CommunityButton.class);
        // The button sits at the top right of the decor view.
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity);
        reply("setRalnevanButtonVisible{\"visible\":false}");
        assertNull(PlatformHost.find(dot.getWindow().getDecorView(), CommunityButton.class));

        reply("openPlayerInviter{\"message\":\"Join me\",\"imageUrl\":\"\",\"onInvitedCallBack\":5,\"onDismissCallback\":6}");
        // The dialog page follows /_done with the invited ids; they arrive split on commas in
        // callback 5, followed by the dismiss callback 6.
        DotHost.navigate("/_done?invited_ids=u2,u3");
        assertEquals("[callCallback(5, { \"invitedIds\":[\"u2\",\"u3\"]});, callCallback(6, {});]", DotHost.replies(1).toString());
        reply("openPlayerInviter{\"message\":\"Join me\",\"imageUrl\":\"\",\"onInvitedCallBack\":7,\"onDismissCallback\":8}");
        // Closing without inviting fires only the dismiss callback.
        DotHost.navigate("/_close");
        assertEquals("[callCallback(8, {});]", DotHost.replies(1).toString());

        DotHost.takeLoaded();
        reply("easylogin{\"path\":\"/mypage\",\"callback\":9}");
        assertTrue(PlatformProxyUtil.Logined);
        // easylogin sets the Logined flag and loads the game server URL built from the given path.
        assertEquals(AppConfig.makeGameServerURL("/mypage"), shadowOf(DotHost.webView(dot)).getLastLoadedUrl());

        // Ads: the icon list just below the web view or at the top, only one; the popup; the offerwall's errors.
        server.addAd("FRAME_0", "Ad", "", "", "http://localhost/click");
        assertEquals("[callCallback(10, {\"success\":true});]", replyLater("showAdIconListView{\"frameID\":0,\"position\":\"bottom\",\"callback\":10}"));
        // A second show while one is shown must still leave exactly one icon list, as
        // iconList(frame, 1) checks.
        replyLater("showAdIconListView{\"frameID\":0,\"position\":\"bottom\",\"callback\":11}");
        WGFAbsoluteLayout frame = dot.getGameViewController().getFrameView();
        // Placed "bottom", the list's top equals the web view's height, so it sits just below it.
        assertEquals(DotHost.webView(dot).getLayoutParams().height, ((WGFAbsoluteLayout.LayoutParams) iconList(frame, 1).getLayoutParams()).top);
        reply("hideAdIconListView{}");
        assertNull(iconList(frame, 0));
        replyLater("showAdIconListView{\"frameID\":0,\"position\":\"top\",\"callback\":12}");
        // Placed "top", its top is 0.
        assertEquals(0, ((WGFAbsoluteLayout.LayoutParams) iconList(frame, 1).getLayoutParams()).top);

        assertEquals("[callCallback(13, {\"success\":true});]", replyLater("showAdPopupDialog{\"frameID\":0,\"callback\":13}"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RalnevanAdPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Frame 1 has no ad, so the reply carries success false and the alert shows the
        // defaultError text.
        assertEquals("[callCallback(14, {\"success\":false});]", replyLater("showAdOfferwall{\"frameID\":1,\"title\":\"Offers\","
                + "\"networkError\":\"No network\",\"defaultError\":\"No offers\",\"callback\":14}"));
        assertEquals("Offers | No offers", alert());
        server.stop();
        // With the server stopped, the same command shows the networkError text instead.
        replyLater("showAdOfferwall{\"frameID\":0,\"title\":\"Offers\",\"networkError\":\"No network\",\"defaultError\":\"No offers\","
                + "\"callback\":15}");
        assertEquals("Offers | No network", alert());
    }

    private String reply(String command) {
        return DotHost.command(dot, "nativefn:" + command).toString();
    }

    /**
     * Waits up to 10 s for at least one reply, for commands that ask the server.
     */
    private String replyLater(String command) {
        return DotHost.command(dot, "nativefn:" + command, 1).toString();
    }

    private static String dashboardPage(Intent intent) {
        // For example, a default_url ending in /_profile?user_id=u1 gives "/_profile?user_id=u1".
        Uri page = Uri.parse(intent.getStringExtra("default_url"));
        return page.getPath() + "?" + page.getQuery();
    }

    private static String alert() {
        ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        return shown.getTitle() + " | " + shown.getMessage();
    }

    // The icon list in the frame, checking that there are as many as expected.
    private static RalnevanAdIconListView iconList(WGFAbsoluteLayout frame, int expected) {
        // With an expected count of 0, this returns null; otherwise it returns the last list
        // found.
        RalnevanAdIconListView found = null;
        int n = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof RalnevanAdIconListView) {
                found = (RalnevanAdIconListView) frame.getChildAt(i);
                n++;
            }
        }
        assertEquals(expected, n);
        return found;
    }
}

/*
 * Runs one long scenario against a PlatformServer, with a test billing service bound for the Play
 * billing intent before PlatformHost.initialize. open shows a screen through
 * RalnevanDashboardActivity.show and builds the activity from the intent the system would start.
 * Both its result broadcast and the dashboard listener append to events, which take reads and
 * clears. The steps share the server, the billing object and the login state, so they depend on
 * their order: the logout steps need u1 logged in, and the second purchase depends on the approval
 * flag set between the two attempts.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.R;
import jp.obtarel.dot.ShadowRecordingWebView;
import jp.obtarel.platform.PlatformDashboardListener;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/** The dashboard screen: what it opens, its footer, logout, coin purchase, page commands, result and notifications. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanDashboardActivityTest {
  /**
   * Listener callbacks and result broadcasts, in the order they arrive.
   */
  private final List<String> events = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Base URL read from ServerConfig after initialize; every expected URL is built on it.
   */
  private String web;

  @Test
  public void dashboardScreen() throws Exception {
    PlatformServer server = PlatformHost.start();
    InAppBillingService billing = new InAppBillingService();
    // Binds the Play billing intent to the test's InAppBillingService, whose approval flag later
    // decides whether a coin purchase is paid.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "Billing"), billing);
    PlatformHost.initialize();
    web = ServerConfig.getInstance().getBaseUrl();
    PlatformProxy.setPlatformDashboardListener(new PlatformDashboardListener() {
      public void onReceiveDashboardOpen() {
        events.add("open");
      }

      public void onReceiveDashboardDismiss() {
        events.add("dismiss");
      }
    }, new PlatformSuccessCallback());
    PlatformProxy.addPlatformDashboardObserver(); // as platformInitialize after a listener set before it

    RalnevanDashboardActivity screen = open("r1", null, null);
    // Opening with no URL loads the dashboard page.
    assertEquals(web + "/_dashboard", shadowOf(screen.webView).getLastLoadedUrl());
    shadowOf(screen.webView).setCanGoBack(true);
    screen.findViewById(R.id.ralnevan_footer_back).performClick();
    screen.findViewById(R.id.ralnevan_footer_reload).performClick();
    assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
    assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
    View footer = screen.findViewById(R.id.ralnevan_dashboard_footer);
    View layout = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    // Laying the root out at 1000 and then 500 high simulates the visible height shrinking, which
    // hides the footer; setFooterVisible brings it back.
    layout.layout(0, 0, 100, 1000);
    layout.layout(0, 0, 100, 500); // the keyboard opens: the footer goes
    assertEquals(View.GONE, footer.getVisibility());
    screen.setFooterVisible(true);
    assertEquals(View.VISIBLE, footer.getVisibility());
    screen.findViewById(R.id.ralnevan_footer_back_to_game).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
    // The back-to-game button yields, in order: the listener's open, the r1 result with type
    // DISMISS and has_completed false, and the listener's dismiss.
    assertEquals("[open, result r1 DISMISS false, dismiss]", take());

    assertEquals(web + "/_profile?user_id=u1", shadowOf(open("r2", web + "/_profile?user_id=u1", null).webView)
        .getLastLoadedUrl());
    // A file URL and a bare relative path are not loaded at all.
    assertNull(shadowOf(open("r3", "file:///sdcard/x.html", null).webView).getLastLoadedUrl());
    assertNull(shadowOf(open("r3", "_profile", null).webView).getLastLoadedUrl());
    ShadowRecordingWebView.loaded.clear();
    // A post body makes the screen POST to the bank page; ShadowRecordingWebView.loaded records
    // method, URL and body, which is why it is cleared just before.
    open("r4", web + "/_bank", "product_id=coin_5");
    assertEquals("[POST " + web + "/_bank product_id=coin_5]", ShadowRecordingWebView.loaded.toString());

    // The duid is read before logout so the server's session for this device can be checked
    // afterwards.
    String duid = ConfigKeyBuilder.getInstance().getDuid();
    screen = open("r5", web + "/_profile?user_id=u1", null);
    loggedIn("u1");
    ShadowRecordingWebView.loaded.clear();
    PlatformHost.navigate(screen.webView, "/_sdk_logout"); // the logout command: the SDK logs out, the page reloads
    PlatformHost.await(() -> SessionInfo.getInstance().getUserId() == null);
    assertNull(server.sessionUser(duid));
    // After the clear, the only recorded load is the page that was open before the command ran.
    assertEquals("[" + web + "/_profile?user_id=u1]", ShadowRecordingWebView.loaded.toString());
    loggedIn("u1");
    PlatformHost.navigate(screen.webView, "/_logout"); // the logout page, then where it leads
    // submit posts the logout page's form and returns the URL the page then goes to. Navigating
    // there finishes the screen and clears both the SDK's session and the server's.
    PlatformHost.navigate(screen.webView, PlatformHost.submit("/_logout", "duid=" + duid));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
    assertNull(SessionInfo.getInstance().getUserId());
    assertNull(server.sessionUser(duid));

    // Logs u1 in on the server only, without the refreshSession that loggedIn adds.
    PlatformHost.login("u1");
    screen = open("r6", web + "/_bank", null);
    PlatformHost.navigate(screen.webView, purchase("coin_100")); // the store answers unpaid
    assertEquals(web + "/_coin_purchase_cancel", shadowOf(screen.webView).getLastLoadedUrl());
    billing.setPurchaseApproved(true);
    PlatformHost.navigate(screen.webView, purchase("coin_100"));
    RalnevanDashboardActivity bank = screen;
    // The paid purchase completes asynchronously. bank is a copy of screen because screen is
    // reassigned and so cannot be used in the lambda.
    PlatformHost.await(() -> (web + "/_coin_purchase_complete").equals(shadowOf(bank.webView).getLastLoadedUrl()));
    assertEquals(100, server.getBalance("u1"));
    // After the purchase, the SDK's session user reads as u1 again; the wait covers that reread.
    PlatformHost.await(() -> "u1".equals(SessionInfo.getInstance().getUserId())); // the session read again

    // Sends a badge command with counts 3 and 1. Neither it nor the mailto link changes the loaded
    // page, as the check below shows.
    PlatformHost.navigate(screen.webView, "/_badge?badge_count=3&inbox_count=1");
    PlatformHost.navigate(screen.webView, "mailto:help@example.com");
    // The mail link leaves through a started activity whose OriginalIntent extra holds the SENDTO
    // intent.
    Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra("OriginalIntent");
    assertEquals(Intent.ACTION_SENDTO + " mailto:help@example.com", mail.getAction() + " " + mail.getData());
    assertEquals(web + "/_coin_purchase_complete", shadowOf(screen.webView).getLastLoadedUrl());

    // The picked content URI must reach the callback given to openFileChooser once the chooser
    // returns RESULT_OK.
    List<Uri> uploaded = new ArrayList<>();
    ((RalnevanDashboardActivity.FileChooserChromeClient) shadowOf(screen.webView).getWebChromeClient())
        .openFileChooser(uploaded::add);
    Intent chooser = shadowOf(app).getNextStartedActivity();
    shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://img/1")));
    assertEquals("[" + Intent.ACTION_GET_CONTENT + " image/*, [content://img/1]]", "[" + chooser.getAction() + " "
        + chooser.getType() + ", " + uploaded + "]");
    PlatformHost.navigate(screen.webView, "tel:0123"); // a link that is no command
    server.stop();
  }

  /** RalnevanDashboardActivity.show, and the screen the system then starts. */
  private RalnevanDashboardActivity open(String responseId, String url, String post) {
    // Each result broadcast adds its response id, result type and has_completed; has_completed
    // reads as true if the extra is absent.
    RalnevanDashboardActivity.show(responseId, url, post, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add("result " + intent.getStringExtra("response_id") + " " + intent.getSerializableExtra("result_type")
            + " " + intent.getBooleanExtra("has_completed", true));
      }
    });
    // show only starts an activity, so the looper is idled to record the intent. The screen is
    // then built from that intent with the full setup lifecycle.
    shadowOf(Looper.getMainLooper()).idle();
    return Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(app).getNextStartedActivity())
        .setup().get();
  }

  /** The user logs in on the login page, and the SDK reads the session. */
  private static void loggedIn(String userId) throws Exception {
    PlatformHost.login(userId);
    // refreshSession makes the SDK read the server's session; the wait ends once SessionInfo
    // reports the user.
    LoginController.getInstance().refreshSession();
    PlatformHost.await(() -> userId.equals(SessionInfo.getInstance().getUserId()));
  }

  /** The bank page's form for a coin product: the purchase command the page then goes to. */
  private static String purchase(String product) throws Exception {
    // Posts the form and returns the URL the page would go to next, which the caller then
    // navigates to.
    return PlatformHost.submit("/_bank", "product_id=" + product);
  }

  /**
   * Returns the events so far as one string and clears the list, so each assert sees only the
   * newest events.
   */
  private String take() {
    String taken = events.toString();
    events.clear();
    return taken;
  }
}

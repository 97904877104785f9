/*
 * Checks the URLs that Service opens in RalnevanDashboardActivity, then the balance button and the
 * community button, against the server that PlatformHost.start returns. Each opening starts an
 * activity, which opened() takes from the activity's started-activity queue, checks and reduces to
 * its default_url extra. Dismiss listeners record into calls, so the order of the screens that
 * really closed can be checked. The balance and badge values are set on the server first and then
 * awaited, because the buttons fetch them asynchronously.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.BalanceUpdater;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** The portal screens and documents open in the dashboard screen; the balance button; the community button. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  /**
   * Dismiss listeners append here. Only the screen that is actually built and dismissed adds an
   * entry.
   */
  private final List<String> calls = new ArrayList<>();
  private Activity activity;

  @Test
  public void screensButtons() throws Exception {
    PlatformServer server = PlatformHost.start();
    activity = PlatformHost.initialize();
    String web = ServerConfig.getInstance().getBaseUrl();

    Service.openUserProfile("u 2", () -> calls.add("profile"));
    // The space in the user id is percent-encoded as %20.
    assertEquals(web + "/_profile?user_id=u%202", opened());
    Service.showBankUi(() -> calls.add("bank"));
    assertEquals(web + "/_bank", opened());
    Service.launchPortalApp(() -> calls.add("portal"));
    Intent portal = shadowOf(activity).getNextStartedActivity();
    assertNull(portal.getStringExtra("default_url")); // the screen's own default: /_dashboard
    // Only the portal intent is turned into a real screen and dismissed. The profile and bank
    // screens were never built, so after the main looper idles, calls holds just "portal".
    RalnevanDashboardActivity screen = Robolectric.buildActivity(RalnevanDashboardActivity.class, portal).setup().get();
    screen.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[portal]", calls.toString());

    // Indexed by DocumentType.ordinal(), so this array must follow the order in which the enum
    // declares its constants.
    String[] documents = {"/thisgame/tokushoho?app_id=1", "/thisgame/agreement?app_id=1", "/thisgame/inquiry?app_id=1",
        "/kiyaku/index_light_fr.html", "/kiyaku/agreement_fr.html", "/thisgame/user_verification?app_id=1"};
    for (com.ralnevan.android.social.jp.Service.DocumentType type
        : com.ralnevan.android.social.jp.Service.DocumentType.values()) {
      com.ralnevan.android.social.jp.Service.openDocument(type, () -> { });
      assertEquals(web + documents[type.ordinal()], opened());
    }

    PlatformHost.login("u1");
    // The balance is set on the server before the button exists. The button loads it in the
    // background, hence the wait for "120".
    server.setBalance("u1", 120);
    BalanceButton button = Service.getBalanceButton(new Rect(0, 0, 90, 30));
    PlatformHost.await(() -> button.getText().toString().equals("120"));
    // The width comes from the Rect: 90 - 0 = 90.
    assertEquals(90, button.getLayoutParams().width);
    server.setBalance("u1", 80);
    // update() refreshes the button that already exists, so the same view goes on to show 80.
    BalanceUpdater.getInstance().update();
    PlatformHost.await(() -> button.getText().toString().equals("80"));

    server.setBadgeCount("u1", 3);
    com.ralnevan.android.social.jp.Service.showCommunityButton(activity,
        com.ralnevan.android.social.jp.Service.Gravity.BOTTOM_RIGHT, null);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // showCommunityButton adds its view as the last child of the content frame.
    CommunityButton community = (CommunityButton) content.getChildAt(content.getChildCount() - 1);
    assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) community.getLayoutParams()).gravity);
    // The badge count 3 shows in the button's second child, which is a TextView.
    PlatformHost.await(() -> ((TextView) community.getChildAt(1)).getText().toString().equals("3"));
    community.performClick();
    // A click starts the dashboard without a default_url, the same as launchPortalApp.
    assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("default_url"));
    com.ralnevan.android.social.jp.Service.hideCommunityButton();
    // Hiding detaches the view from its parent.
    assertNull(community.getParent());
    server.stop();
  }

  /** The URL of the dashboard screen started last. */
  private String opened() {
    // Taking the next started activity consumes it, so each call sees the screen opened most
    // recently.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(RalnevanDashboardActivity.class.getName(), intent.getComponent().getClassName());
    return intent.getStringExtra("default_url");
  }
}

/*
 * Loads the three ad views against two ads in FRAME_1 and checks the listener calls each one
 * makes. load attaches the shared listener, starts loading, and waits for a received or failed
 * event. take then returns and clears the events, so each assert sees a single load. The last load
 * runs after the server has stopped and reports NETWORK_ERROR.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.PlatformHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** The icon list, popup and offerwall load their frame's ads and tell their listener; no server is reported. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
  private final List<String> events = new ArrayList<>();

  /**
   * Each callback appends one entry; receive names the ad's class and failure names the error
   * code.
   */
  private final RalnevanAdListener listener = new RalnevanAdListener() {
    public void onReceiveAd(RalnevanAd ad) {
      events.add("received " + ad.getClass().getSimpleName());
    }

    public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
      events.add("failed " + errorCode);
    }

    public void onLeaveApplication(RalnevanAd ad) {
      events.add("leave");
    }

    public void onPresentScreen(RalnevanAd ad) {
      events.add("present");
    }

    public void onDismissScreen(RalnevanAd ad) {
      events.add("dismiss");
    }
  };

  @Test
  public void adViews() throws Exception {
    PlatformServer server = PlatformHost.start();
    Activity activity = PlatformHost.initialize();
    server.addAd("FRAME_1", "One", "first", "", "https://example.com/one");
    server.addAd("FRAME_1", "Two", "second", "", "https://example.com/two");

    RalnevanAdIconListView icons = new RalnevanAdIconListView(activity, RalnevanAd.FrameId.FRAME_1);
    assertEquals("[received RalnevanAdIconListView]", load(icons));
    assertEquals(2, icons.getChildCount());
    // Clicking the second icon leaves the app for its URL. The browser intent sits in the
    // OriginalIntent extra of the started activity, and leave is reported.
    icons.getChildAt(1).performClick();
    Intent out = shadowOf(activity).getNextStartedActivity().getParcelableExtra("OriginalIntent");
    assertEquals("https://example.com/two [leave]", out.getData() + " " + take());

    RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity, RalnevanAd.FrameId.FRAME_1);
    assertEquals("[received RalnevanAdPopupDialog]", load(popup));
    popup.show();
    popup.dismiss();
    // Idling lets the dialog's show and dismiss callbacks run, giving present and then dismiss.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[present, dismiss]", take());
    assertEquals("[received RalnevanAdOfferwall]", load(new RalnevanAdOfferwall(activity, RalnevanAd.FrameId.FRAME_1)));

    server.stop();
    assertEquals("[failed NETWORK_ERROR]", load(new RalnevanAdIconListView(activity, RalnevanAd.FrameId.FRAME_1)));
  }

  private String load(RalnevanAd ad) {
    ad.setAdListener(listener);
    ad.loadAd();
    // Events from leave, present or dismiss alone do not end the wait.
    PlatformHost.await(() -> events.stream().anyMatch(e -> e.startsWith("received") || e.startsWith("failed")));
    return take();
  }

  private String take() {
    String taken = events.toString();
    events.clear();
    return taken;
  }
}

/*
 * Sends the install-referrer broadcast into the app and checks where the referrer ends up:
 * TrackingReceiver's saved copy, IdentifierUtil's copy, the records list under the
 * jp.appAdForce.android preferences, and the install_referrer field of an analytics request. Each
 * broadcast goes through sendReferrer, which idles the main looper so the manifest receiver has
 * run before any assert reads its results.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.GameEvent;

import jp.obtarel.dot.IdentifierUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * The install referrer broadcast reaches the manifest's TrackingReceiver, which keeps the first referrer and hands
 * the broadcast on to F.O.X; the game's identifiers and the SDK's analytics events carry it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {

  @Test
  public void installReferrerIsSavedOnceForwardedAndLoaded() {
    Application app = RuntimeEnvironment.getApplication();
    // Nothing is saved before the first broadcast arrives.
    assertNull(TrackingReceiver.loadReferrer(app));

    sendReferrer(app, "utm_source%3Dad%26utm_medium%3Dbanner");
    // TrackingReceiver keeps the percent-decoded form, so %3D and %26 come back as = and &.
    // IdentifierUtil and the records entry keep the string exactly as broadcast.
    assertEquals("utm_source=ad&utm_medium=banner", TrackingReceiver.loadReferrer(app));
    assertEquals("utm_source%3Dad%26utm_medium%3Dbanner", IdentifierUtil.installReferrer(app));
    assertEquals("[{\"call\":\"installReferrer\",\"referrer\":\"utm_source%3Dad%26utm_medium%3Dbanner\"}]",
        app.getSharedPreferences("jp.appAdForce.android", Context.MODE_PRIVATE).getString("records", null));

    // A second, different referrer tests the keep-first rule; only loadReferrer is checked
    // afterwards.
    sendReferrer(app, "utm_source%3Dother");
    assertEquals("a later referrer does not replace the first",
        "utm_source=ad&utm_medium=banner", TrackingReceiver.loadReferrer(app));
  }

  @Test
  public void analyticsEventsCarryTheInstallReferrer() throws Exception {
    PlatformServer server = PlatformHost.start();
    PlatformHost.initialize();
    sendReferrer(RuntimeEnvironment.getApplication(), "utm_source%3Dad");
    EventReporter.report(new GameEvent("play", null, null));
    // The reporter is flushed on every poll, so the queued play event is pushed out until the
    // server has recorded a request.
    PlatformHost.await(() -> {
      EventReporter.getInstance().flush();
      return !server.analyticsRequests().isEmpty();
    });
    // The analytics body carries the decoded form, the same one loadReferrer gives.
    assertEquals("utm_source=ad", new JSONObject(server.analyticsRequests().get(0).body).getString("install_referrer"));
    server.stop();
  }

  private static void sendReferrer(Application app, String referrer) {
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(app.getPackageName()).putExtra("referrer", referrer));
    // sendBroadcast only queues the delivery, so idling the main looper is what runs the receiver
    // before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

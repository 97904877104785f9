/*
 * Sends analytics through the SDK to a PlatformServer that is started and initialized before each
 * test and stopped after it. Each test reports GameEvents, then flushUntil polls until the
 * server's recorded requests meet a condition, flushing EventReporter on every poll. evids lists
 * the event ids of accepted batches in arrival order, which sentUntil returns. Retry delays are
 * measured as the change in SystemClock.uptimeMillis across the flushing.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.PlatformHost;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.platform.PlatformServer;
import standin.platform.PlatformServer.Received;

/**
 * Analytics to the platform server's endpoint: EventReporter's transforms, HttpEventSink's batches (flushed at
 * once here) and NgPipesSender's retry rules; the session heartbeat. Robolectric's SystemClock.sleep moves the
 * clock without waiting, so the retry delays are read off the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  private PlatformServer server;
  private Activity activity;

  @Before
  public void start() throws Exception {
    server = PlatformHost.start();
    activity = PlatformHost.initialize();
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void gameEventIsSentThroughTheTransforms() throws Exception {
    // Payload and player state go as separate objects; the server shows them under evpl and plst,
    // with event class GAME.
    EventReporter.report(new GameEvent("stage_clear", new JSONObject().put("stage", 3),
        new JSONObject().put("level", 5)));
    sentUntil("stage_clear");
    JSONObject event = server.analyticsEvents().get(0);
    assertEquals("GAME", event.getString("evcl"));
    assertEquals(3, event.getJSONObject("evpl").getInt("stage"));
    assertEquals(5, event.getJSONObject("plst").getInt("level"));
    // duid_token is split on dots, and its second part, base64url JSON, must carry the device's
    // duid as jti.
    String claims = event.getString("duid_token").split("\\.")[1];
    assertEquals(ConfigKeyBuilder.getInstance().getDuid(),
        new JSONObject(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8)).getString("jti"));
  }

  @Test
  public void serverErrorsAreRetriedTwiceAfter2And4SecondsThenTheQueueMovesOn() {
    server.answerAnalytics(500, 0, 503); // 0: the connection drops, a network error
    long start = SystemClock.uptimeMillis();
    EventReporter.report(new GameEvent("first", null, null));
    flushUntil(() -> server.analyticsRequests().size() == 3);
    // 6000 ms is the 2 s wait before the second try plus the 4 s before the third; after the third
    // failure the batch is given up.
    assertEquals(6000, SystemClock.uptimeMillis() - start);
    EventReporter.report(new GameEvent("second", null, null));
    // Only second is in the accepted list, so first was dropped, not queued again.
    assertEquals(Arrays.asList("second"), sentUntil("second"));

    List<Received> requests = server.analyticsRequests();
    assertEquals(4, requests.size());
    assertTrue(requests.get(0).body.contains("\"first\""));
    // The three failing requests have the same body: a retry resends the batch unchanged.
    assertEquals("the same batch thrice", 1, requests.stream().limit(3).map(r -> r.body).distinct().count());
  }

  @Test
  public void refusedBatchIsDroppedAtOnce() {
    // A 400 is not retried: one request, no clock movement, and the next event goes out in a batch
    // of its own.
    server.answerAnalytics(400);
    long start = SystemClock.uptimeMillis();
    EventReporter.report(new GameEvent("first", null, null));
    flushUntil(() -> server.analyticsRequests().size() == 1);
    EventReporter.report(new GameEvent("second", null, null));
    assertEquals(Arrays.asList("second"), sentUntil("second"));
    assertEquals(2, server.analyticsRequests().size());
    // An unchanged clock means no retry delay was slept.
    assertEquals(start, SystemClock.uptimeMillis());
  }

  @Test
  public void heartbeatIsSentEvery30sWhileAnActivityIsResumed() {
    // Over 120 s of looper time, with other paused after the first 30 s, exactly two heartbeats
    // are expected ahead of marker.
    SessionHeartbeat.start(activity);
    ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
    SessionHeartbeat.getInstance().startHeartbeat();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    other.pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    EventReporter.report(new GameEvent("marker", null, null));
    assertEquals(Arrays.asList("SHB", "SHB", "marker"), sentUntil("marker"));
  }

  /** Flushes HttpEventSink's batch until the server took the event evid; gives the evids it took. */
  private List<String> sentUntil(String evid) {
    flushUntil(() -> evids().contains(evid));
    return evids();
  }

  /**
   * Flushes on every poll, so each retry or new event is pushed out during the wait.
   */
  private void flushUntil(BooleanSupplier done) {
    PlatformHost.await(() -> {
      EventReporter.getInstance().flush();
      return done.getAsBoolean();
    });
  }

  /** The evids of the events in the batches the server answered 200. */
  private List<String> evids() {
    List<String> evids = new ArrayList<>();
    try {
      for (JSONObject event : server.analyticsEvents()) {
        evids.add(event.getString("evid"));
      }
    } catch (JSONException e) {
      // An event without an evid fails the test instead of being skipped.
      throw new AssertionError(e);
    }
    return evids;
  }
}

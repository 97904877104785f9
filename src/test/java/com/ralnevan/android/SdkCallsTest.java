/*
 * Before each test this starts the platform server, initializes the SDK on a new activity and logs
 * u1 in by posting the login form; @After stops the server. Every SDK call answers asynchronously
 * into the single field answer, holding the result, an Error, or "done" for a success without a
 * value. answer() idles the main looper until the field is set, then returns and clears it. Each
 * call therefore has to be followed by answer() before the next one, or two results would
 * overwrite each other. Result implements several callback interfaces at once, and each onSuccess
 * overload serves the interfaces whose signature it matches.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.ad.advertisingid.AdvertisingIdHelper;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.social.jp.Textdata.TextdataEntry;
import com.ralnevan.android.utils.ErrorMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.platform.PlatformServer;

/**
 * Auth, Textdata, Appdata and the ad event reporter against the platform server, logged in as u1; and the
 * advertising id from Play services (the stand-in keeps it and the limit-ad-tracking setting in preferences).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
  private PlatformServer server;
  private Activity activity;
  /**
   * Never null while a result is pending, which is why a success with no value stores "done".
   */
  private Object answer;

  @Before
  public void start() throws Exception {
    server = PlatformHost.start();
    activity = PlatformHost.initialize();
    PlatformHost.login("u1");
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void tokenIsAuthorizedOnceForTheUser() {
    // The server both issues the token and tells which user a returned value belongs to, so the
    // first answer must map to u1.
    String token = server.issueToken();
    Auth.authorizeToken(token, new Result());
    assertEquals("u1", server.tokenUser((String) answer()));
    Auth.authorizeToken(token, new Result());
    // Authorizing the same token a second time is refused with 401.
    assertEquals(401, ((Error) answer()).getCode());
  }

  @Test
  public void textdataEntryIsCreatedReadUpdatedAndDeleted() {
    TextdataEntry entry = new TextdataEntry();
    entry.setData("hello");
    Textdata.createEntry("notes", entry, new Result());
    TextdataEntry created = (TextdataEntry) answer();
    assertEquals("u1", created.getWriterId());
    // The id list for getEntries holds only the created entry, so one read entry is expected after
    // the update and none after the delete.
    ArrayList<String> ids = new ArrayList<>(Arrays.asList(created.getEntryId()));

    entry.setData("bye");
    Textdata.updateEntry("notes", created.getEntryId(), entry, new Result());
    assertEquals("done", answer());
    Textdata.getEntries("notes", ids, new Entries());
    List<?> read = (List<?>) answer();
    assertEquals(1, read.size());
    assertEquals("bye", ((TextdataEntry) read.get(0)).getData());

    Textdata.deleteEntry("notes", created.getEntryId(), new Result());
    assertEquals("done", answer());
    Textdata.getEntries("notes", ids, new Entries());
    // After deletion the read still succeeds, with an empty list rather than an error.
    assertTrue(((List<?>) answer()).isEmpty());
  }

  @Test
  public void appdataIsStoredReadAndDeleted() {
    HashMap<String, String> entries = new HashMap<>(Map.of("stage", "3", "name", "Rin"));
    Appdata.updateEntries(entries, new Result());
    // The update answers with a list of two items, one for each stored key.
    assertEquals(2, ((List<?>) answer()).size());
    Appdata.deleteEntries(new ArrayList<>(Arrays.asList("name", "never")), new Result());
    // Deleting "name" and the never-stored "never" reports only "name" as deleted.
    assertEquals(Arrays.asList("name"), answer());
    Appdata.getEntries(new ArrayList<>(Arrays.asList("stage", "name")), new Result());
    // Reading both keys afterwards gives only the one still stored.
    assertEquals(Map.of("stage", "3"), answer());
  }

  @Test
  public void customEventReachesTheServerOrFailsWithoutIt() {
    RalnevanAdEventReporter.sendCustomEvent("stage_clear", new Result());
    assertEquals("done", answer());
    assertEquals(Arrays.asList("stage_clear"), server.customEvents());
    // An empty event name is rejected by a throw before any request, not through the callback.
    assertThrows(IllegalArgumentException.class, () -> RalnevanAdEventReporter.sendCustomEvent("", new Result()));

    server.stop();
    // With the server stopped, the same call fails through onError with NETWORK_UNAVAILABLE.
    RalnevanAdEventReporter.sendCustomEvent("stage_clear", new Result());
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE, ((Error) answer()).getCode());
  }

  @Test
  public void adIdIsGivenUnlessAdTrackingIsLimited() {
    // The id arrives through the callback; getAdId must then give the same id instead of the
    // default "none".
    AdvertisingIdHelper.requestAdId(activity, id -> answer = id);
    String id = (String) answer();
    assertEquals(id, AdvertisingIdHelper.getAdId(activity, "none"));

    activity.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("limit_ad_tracking", true).commit();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30)); // Play services are asked again after 30 s
    // Straight after the setting changes, the id obtained earlier is still returned.
    assertEquals(id, AdvertisingIdHelper.getAdId(activity, "none"));
    // Once Play services have answered again with tracking limited, getAdId gives null, not the
    // default.
    PlatformHost.await(() -> AdvertisingIdHelper.getAdId(activity, "none") == null);
  }

  /**
   * Waits up to 10 s on the main looper for a result, then clears the field so the next call's
   * result is not confused with this one.
   */
  private Object answer() {
    PlatformHost.await(() -> answer != null);
    Object taken = answer;
    answer = null;
    return taken;
  }

  /**
   * Kept apart from Result because its onSuccess(ArrayList<TextdataEntry>) and Result's
   * onSuccess(ArrayList<String>) erase to the same signature and cannot both be declared in one
   * class.
   */
  private class Entries implements Textdata.OnGetEntriesComplete {
    @Override public void onSuccess(ArrayList<TextdataEntry> entries) { answer = entries; }
    @Override public void onError(Error error) { answer = error; }
  }

  /**
   * One instance per call; every overload writes to answer, so the test reads the result without
   * knowing which interface answered.
   */
  private class Result implements Auth.OnAuthorizeTokenComplete, Textdata.OnCreateEntryComplete, Textdata.OnUpdateEntryComplete, Appdata.OnGetEntriesComplete,
      Appdata.OnUpdateEntriesComplete, Appdata.OnDeleteEntriesComplete,
      RalnevanAdEventReporter.OnSendCustomEventComplete {
    @Override public void onSuccess(String token) { answer = token; }
    @Override public void onSuccess(ArrayList<String> keys) { answer = keys; }
    @Override public void onSuccess(TextdataEntry entry) { answer = entry; }
    @Override public void onSuccess() { answer = "done"; }
    @Override public void onSuccess(HashMap<String, String> entries) { answer = entries; }
    @Override public void onError(Error error) { answer = error; }
  }
}

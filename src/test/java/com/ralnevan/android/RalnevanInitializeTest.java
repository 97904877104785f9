/*
 * Writes two development files to external storage before each test: the debug flag file and a
 * config with BucketID 7 and localhost hosts. It then checks what Ralnevan.initialize takes from
 * them. In sandbox mode the SDK takes both the bucket and the hosts; in production mode it takes
 * the bucket and keeps its own hosts. The other tests check that the lifecycle wrappers track the
 * current activity and the root activity's paused state, and drop an activity's listeners when it
 * is destroyed. The last test checks that NotificationCenter still delivers to an observer added
 * after it is initialized a second time.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Ralnevan.initialize with the development files on external storage (the debug flag file and the internal config). */
@RunWith(RobolectricTestRunner.class)
public class RalnevanInitializeTest {

  private static final String CONFIG = "{\"BucketID\":7,\"regions\":{\"JP\":{\"hostConfig\":"
      + "{\"api\":\"localhost:8080\",\"web\":\"http://localhost:8080/\"}}}}";

  @Before
  public void writeDevelopmentFiles() throws IOException {
    Logger.setDebugLogEnabled(false); // static: it would outlive an earlier test in the shared sandbox
    File storage = Environment.getExternalStorageDirectory();
    // Written empty; the test only relies on the file being there.
    write(new File(storage, ".ralnevan.debug"), "");
    write(new File(storage, ".ralnevan.debug.internal.json"), CONFIG);
  }

  @Test
  public void sandboxAppliesTheDevelopmentConfig() throws Exception {
    initialize(ServerMode.SANDBOX);

    // The @Before turned the debug log off, so a DEBUG line starting with "developmentConfig:" can
    // only come from the flag file.
    assertTrue("the flag file turns the debug log on", debugLogged("developmentConfig:"));
    assertEquals(7, ConfigKeyBuilder.getInstance().getBucketId());
    assertEquals("localhost:8080", ServerConfig.getInstance().getApiHost());
    assertEquals("http://localhost:8080", ServerConfig.getInstance().getBaseUrl());
    assertTrue(Ralnevan.isReady());
  }

  @Test
  public void productionSkipsTheHostConfig() throws Exception {
    // The BucketID still applies in production, but neither host may point at localhost.
    initialize(ServerMode.PRODUCTION);

    assertEquals(7, ConfigKeyBuilder.getInstance().getBucketId());
    assertFalse(ServerConfig.getInstance().getApiHost().startsWith("localhost"));
    assertFalse(ServerConfig.getInstance().getBaseUrl().contains("localhost"));
    assertTrue(Ralnevan.isReady());
  }

  @Test
  public void lifecycleWrappersKeepTheCurrentActivityAndItsListeners() {
    // main is the activity given to initialize; other is driven only through the wrappers.
    Activity main = initialize(ServerMode.SANDBOX);
    Activity other = Robolectric.buildActivity(Activity.class).setup().get();
    Ralnevan.onCreate(other);
    Ralnevan.onStart(other);
    Ralnevan.onResume(other);
    // Resuming other makes it current, while the root activity still counts as paused because it
    // was never resumed through the wrappers.
    assertEquals(other, Ralnevan.getCurrentActivity());
    assertTrue(Ralnevan.isRootActivityPaused());
    Ralnevan.onResume(main);
    assertFalse(Ralnevan.isRootActivityPaused());
    Ralnevan.onPause(main);
    assertTrue(Ralnevan.isRootActivityPaused());
    // The listener is registered against other, so destroying other must remove it and hand
    // current back to main.
    Ralnevan.setCurrentActivity(other);
    Ralnevan.addPlatformListener(other, new Ralnevan.PlatformListener() {
      public void onLoginComplete(String userId) { }
      public void onLoginError(Error e) { }
      public void onLoginCancel() { }
      public void onSplashComplete() { }
      public void onLoginRequired() { }
    });
    Ralnevan.onPause(other);
    Ralnevan.onStop(other);
    Ralnevan.onDestroy(other);
    assertEquals(main, Ralnevan.getCurrentActivity());
    assertTrue(ConfigKeyBuilder.getInstance().getPlatformListeners().isEmpty());
  }

  @Test
  public void observerAddedRightAfterASecondInitializeIsNotified() {
    initialize(ServerMode.SANDBOX);
    NotificationCenter.initialize();
    // Starts at -1 so a missing delivery fails as -1 rather than passing by chance.
    int[] got = {-1};
    NotificationCenter.addObserver((id, params) -> got[0] = id);
    NotificationCenter.postNotification(1, null);
    // Delivery happens on the main looper, so it is idled before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, got[0]);
  }

  /**
   * Builds and sets up a fresh activity and initializes with the six-argument form.
   */
  private static Activity initialize(ServerMode mode) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Ralnevan.initialize(Region.JP, mode, "consumer-key", "consumer-secret", "1", activity);
    return activity;
  }

  /**
   * Scans the Robolectric log for a DEBUG entry under tag "Ralnevan" whose message starts with
   * prefix.
   */
  private static boolean debugLogged(String prefix) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ralnevan")) {
      if (item.type == Log.DEBUG && item.msg.startsWith(prefix)) return true;
    }
    return false;
  }

  /**
   * Creates the parent directories first so the write does not fail when the storage directory is
   * absent.
   */
  private static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
  }
}

package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.platform.PlatformServer;

/**
 * The platform server stand-in for tests and the start command: starts it on a free loopback port and writes the
 * SDK's development config (external storage, .ralnevan.debug.internal.json) so that Ralnevan.initialize in
 * sandbox mode sends every request there. Also plays the login page's part and waits for the SDK's callbacks.
 */
public final class PlatformHost {
  public static PlatformServer start() throws IOException {
    PlatformServer server = new PlatformServer();
    server.start(0);
    String host = "localhost:" + server.getPort();
    String config = "{\"regions\":{\"JP\":{\"hostConfig\":{\"api\":\"" + host + "\",\"web\":\"http://" + host
        + "\",\"upgrade\":\"http://" + host + "\",\"analytics\":\"http://" + host + "\"}}}}";
    File file = new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug.internal.json");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
    return server;
  }

  /** Ralnevan.initialize in sandbox mode on a new activity, as an app would. */
  public static Activity initialize() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "consumer-key", "consumer-secret", "1",
        activity, false);
    return activity;
  }

  /** Logs this install (the SDK's duid) in as userId on the login page; gives the page's completion URL. */
  public static String login(String userId) throws Exception {
    return login(ConfigKeyBuilder.getInstance().getDuid(), userId);
  }

  /** Posts the login page's form for the given device id, as the page would; gives the redirect's URL. */
  public static String login(String duid, String userId) throws Exception {
    return post(ServerConfig.getInstance().getBaseUrl() + "/_sdk_login",
        "duid=" + Uri.encode(duid) + "&user_id=" + Uri.encode(userId));
  }

  /** Posts a page's form (url-encoded fields) as its page would; gives the redirect's URL. */
  public static String post(String url, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    if (c.getResponseCode() != 302) {
      throw new IOException(url + " answered " + c.getResponseCode());
    }
    return c.getHeaderField("Location");
  }

  /** Runs the main looper until done (the SDK calls back there), for at most 10 s. */
  public static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no answer in 10 s");
      }
      shadowOf(Looper.getMainLooper()).idle();
      LockSupport.parkNanos(5000000);
    }
  }
}

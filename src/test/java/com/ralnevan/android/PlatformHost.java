package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/**
 * The platform server stand-in for tests and the start command: starts it on a free loopback port and writes the
 * SDK's development config (external storage, .ralnevan.debug.internal.json) so that Ralnevan.initialize in
 * sandbox mode sends every request there. Also plays the platform pages' part (their forms, and where they go next,
 * handed to the web view's client) and waits for the SDK's callbacks.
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

  /** Logs this install (the SDK's duid) in as userId, posting the login page's form; gives the page's completion URL. */
  public static String login(String userId) throws Exception {
    return submit("/_sdk_login",
        "duid=" + Uri.encode(ConfigKeyBuilder.getInstance().getDuid()) + "&user_id=" + Uri.encode(userId));
  }

  /** Posts a platform page's form (fields URL-encoded) to url (a path: under the web base), as the page would; gives the redirect. */
  public static String submit(String url, String form) throws Exception {
    if (url.startsWith("/")) {
      url = ServerConfig.getInstance().getBaseUrl() + url;
    }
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

  /** The web view of the dialog shown last that still shows one (the login page, a partial view), or null. */
  public static WebView dialogWebView() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      WebView view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), WebView.class) : null;
      if (view != null) {
        return view;
      }
    }
    return null;
  }

  /** The first view of the class in the tree, or null. */
  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The page of the open dialog went to url (a link or a form's redirect): its WebViewClient is asked, as the
   * WebView would, and the URL is loaded unless the client takes it. False when no dialog shows a page.
   */
  public static boolean follow(String url) throws Exception {
    WebView view = dialogWebView();
    if (view == null) {
      return false;
    }
    navigate(view, url);
    return true;
  }

  /** The page goes to url (a path is taken under the web base): its WebViewClient may take it, else it is loaded. */
  public static void navigate(WebView view, String url) throws Exception {
    if (url.startsWith("/")) {
      url = ServerConfig.getInstance().getBaseUrl() + url;
    }
    if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
      view.loadUrl(url);
    }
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

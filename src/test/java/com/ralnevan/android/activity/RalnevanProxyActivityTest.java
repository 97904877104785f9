/*
 * Takes RalnevanProxyActivity through each way it is reached. These are out for a browser link,
 * startActivityForResultViaProxy with its callback, startActivityViaProxy with one of this app's
 * own activities, VIEW intents for localhost command paths, and an intent from a notification.
 * proxy builds the activity from an intent and sets its task-root flag, which changes what a
 * command URL does: over the app it is broadcast locally, and as root it starts the main activity.
 * Each step reads the next started activity from the shadow application, so a null there means
 * nothing was started.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Outside intents through the proxy, with and without a result; this app's activities refused; URLs handed back. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanProxyActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Callback and broadcast records; cleared before the broadcast part.
   */
  private final List<String> events = new ArrayList<>();

  @Test
  public void proxy() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // out does not open the browser itself. It starts the proxy, and the proxy built from that
    // intent starts the browser intent with this app's id and NEW_TASK.
    RalnevanProxyActivity.out("https://example.com/page", host);
    proxy(shadowOf(app).getNextStartedActivity(), true);
    Intent out = shadowOf(app).getNextStartedActivity();
    assertEquals("https://example.com/page " + app.getPackageName(),
        out.getData() + " " + out.getStringExtra("com.android.browser.application_id"));
    // Masks out NEW_TASK alone, so other flags may also be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    Intent pick = new Intent(Intent.ACTION_PICK);
    RalnevanProxyActivity.startActivityForResultViaProxy(host, pick, 7, new RalnevanProxyActivity.ActivityResultCallback() {
      public void onLaunching(RalnevanProxyActivity activity) {
        events.add("launching");
      }

      public void onResult(RalnevanProxyActivity activity, int requestCode, int resultCode, Intent data) {
        events.add("result " + requestCode + " " + resultCode + " " + data.getData());
      }
    });
    RalnevanProxyActivity proxy = proxy(shadowOf(app).getNextStartedActivity(), true);
    Intent started = shadowOf(app).getNextStartedActivity();
    // After onLaunching, the callback gets request 7, RESULT_OK (-1) and the returned data URI.
    shadowOf(proxy).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://c/1")));
    assertEquals("[launching, result 7 -1 content://c/1]", events.toString());

    // This app's own dashboard activity is refused through the proxy: nothing more is started.
    RalnevanProxyActivity.startActivityViaProxy(host, new Intent().setClassName(app, RalnevanDashboardActivity.class.getName()));
    proxy(shadowOf(app).getNextStartedActivity(), true);
    assertNull(shadowOf(app).getNextStartedActivity());

    events.clear();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent.getStringExtra(RalnevanProxyActivity.EXTRA_URL_COMMAND));
      }
    }, new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));
    // The first three paths are broadcast with their full URL as EXTRA_URL_COMMAND; /other is not.
    for (String path : new String[] {"/login_complete", "/sso_response", "/from_aff_app_launch", "/other"}) {
      proxy(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost" + path)), false);
    }
    // LocalBroadcastManager delivers on the main looper, so the looper is idled before events is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[http://localhost/login_complete, http://localhost/sso_response, http://localhost/from_aff_app_launch]",
        events.toString());
    assertNull(shadowOf(app).getNextStartedActivity());

    // As task root, the same command URL opens jp.obtarel.dot.Dot with the URL as its data.
    proxy(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/login_complete")), true);
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals("jp.obtarel.dot.Dot http://localhost/login_complete", main.getComponent().getClassName() + " "
        + main.getData());

    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    notifications.notify(2, new Notification());
    // An intent with the notification key and no data cancels notification 2, which leaves the
    // manager empty.
    proxy(new Intent().putExtra(RalnevanProxyActivity.KEY_FROM_NOTIFICATION, 2), false); // no data
    assertEquals(0, shadowOf(notifications).size());
  }

  /** The proxy activity the system starts for intent, as the task's root or over the app. */
  private RalnevanProxyActivity proxy(Intent intent, boolean taskRoot) {
    ActivityController<RalnevanProxyActivity> controller = Robolectric.buildActivity(RalnevanProxyActivity.class, intent);
    // The task-root flag is set on the shadow before setup runs the activity's lifecycle.
    shadowOf(controller.get()).setIsTaskRoot(taskRoot);
    return controller.setup().get();
  }
}

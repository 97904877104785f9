/*
 * Exercises push through GcmHost and a PlatformServer. The SDK stores the registration id it gets
 * at initialize, and messages reach the app either as status-bar notifications or through a client
 * set with setRemoteNotificationClient. The first test enables push for u1, sends a payload to u1
 * through the server, closes the app with Ralnevan.onDestroy, delivers the server's queued
 * messages, and opens the notification's content intent. The second runs without a server, feeding
 * messages and token refreshes in directly. It checks what a client receives, and that with no
 * client a refresh stores the new id and broadcasts REGISTRATION.
 */
package com.ralnevan.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.Error;
import com.ralnevan.android.GcmHost;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/** Push: the SDK registers this device's token, and messages reach it through MessageListenerService. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by callbacks and receivers; each wait ends once it is non-null.
   */
  private Object answer;

  @Test
  public void pushToThisUserBecomesAStatusBarNotificationInTheBackground() throws Exception {
    PlatformServer server = PlatformHost.start();
    Activity activity = PlatformHost.initialize();
    String token = GcmHost.registrationId();
    // Registration finishes in the background; the token is stored before login.
    PlatformHost.await(() -> token.equals(RemoteNotificationController.getStoredRegistrationId()));
    PlatformHost.login("u1");
    RemoteNotification.setRemoteNotificationsEnabled(true, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
      public void onSuccess() {
        answer = "enabled";
      }

      public void onError(Error error) {
        answer = error;
      }
    });
    PlatformHost.await(() -> answer != null);
    assertEquals("enabled", answer);
    RemoteNotificationPayload payload = new RemoteNotificationPayload("Your crops are ready");
    payload.setStyle("largeIcon");
    payload.getExtras().put("screen", "farm");
    // Reset so the next wait sees the send result, not the earlier enabled.
    answer = null;
    RemoteNotification.send("u1", payload, new RemoteNotification.OnSendComplete() {
      public void onSuccess(RemoteNotificationResponse response) {
        answer = response.getRecipientId();
      }

      public void onError(Error error) {
        answer = error;
      }
    });
    PlatformHost.await(() -> answer != null);
    assertEquals("u1", answer);

    Ralnevan.onDestroy(activity); // the app is closed: no current activity
    // deliver returns how many messages were delivered: one, the message sent to u1.
    assertEquals(1, GcmHost.deliver(server));
    List<Notification> shown = notifications();
    assertEquals(1, shown.size());
    Notification n = shown.get(0);
    // The title is the app's name and the text is the payload message; the largeIcon style selects
    // the notification_largeicon layout.
    assertEquals("Dot", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Your crops are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(R.layout.notification_largeicon, n.contentView.getLayoutId());

    // Sending the content intent starts Dot with the message and the payload extras as a JSON
    // string.
    n.contentIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Dot.class.getName(), started.getComponent().getClassName());
    assertEquals("Your crops are ready", started.getStringExtra("message"));
    assertEquals("{\"screen\":\"farm\"}", started.getStringExtra("extras"));
    server.stop();
  }

  @Test
  public void clientTakesOverDeletedMessagesShowNothingAndRefreshRegisters() throws Exception {
    Activity activity = PlatformHost.initialize();
    // Even without a server, an id is stored; it is kept as first to compare after the refreshes.
    PlatformHost.await(() -> !RemoteNotificationController.getStoredRegistrationId().isEmpty());
    String first = RemoteNotificationController.getStoredRegistrationId();
    Ralnevan.onDestroy(activity);

    final List<Intent> taken = new ArrayList<Intent>();
    RemoteNotification.setRemoteNotificationClient(new RemoteNotification.RemoteNotificationClient() {
      public boolean handleMessage(Context context, Intent intent) {
        // Returning the result of add, which is true for a list, claims every message and
        // registration for the client.
        return taken.add(intent);
      }

      public boolean handleRegistration(Context context, Intent intent) {
        return taken.add(intent);
      }
    });
    GcmHost.message(new JSONObject().put("message", "for the client"));
    GcmHost.refreshToken();
    PlatformHost.await(() -> taken.size() == 2);
    assertEquals("for the client", taken.get(0).getStringExtra("message"));
    assertEquals(GcmHost.registrationId(), taken.get(1).getStringExtra("registration_id"));
    assertEquals("the client keeps the registration", first, RemoteNotificationController.getStoredRegistrationId());

    RemoteNotification.setRemoteNotificationClient(null);
    // With no client set, a deleted_messages message still shows no notification.
    GcmHost.message(new JSONObject().put("message_type", "deleted_messages").put("message", "gone"));
    assertTrue(notifications().isEmpty());

    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        answer = intent.getStringExtra("event_type");
      }
    }, new IntentFilter(RemoteNotificationController.getResultAction()));
    // With the client gone, a refresh reaches the SDK, which stores the new id and broadcasts
    // REGISTRATION on the result action.
    GcmHost.refreshToken();
    PlatformHost.await(() -> answer != null);
    assertEquals("REGISTRATION", answer);
    assertEquals(GcmHost.registrationId(), RemoteNotificationController.getStoredRegistrationId());
    assertNotEquals(first, RemoteNotificationController.getStoredRegistrationId());
  }

  private List<Notification> notifications() {
    // Every notification the shadow manager currently holds.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }
}

/*
 * Checks that each RemoteNotification call refuses with RALNEVAN_NOT_INITIALIZED before the
 * platform is initialised, then drives the push setting and a send through the server that
 * PlatformHost.start returns. Every call gets a fresh Result, whose callbacks write into the
 * shared answer field. The answer() helper waits for that field, hands back its value and clears
 * it, so each check reads the outcome of the call just made.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Error;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.utils.ErrorMap;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** RemoteNotification's server calls: refused before Ralnevan.initialize, then the push setting and send. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
  /**
   * Last value any callback delivered: a Boolean, "done", a RemoteNotificationResponse or an
   * Error. answer() resets it to null.
   */
  private Object answer;

  @Test
  public void notInitialisedThenSettingAndSendGoToTheServer() throws Exception {
    PlatformServer server = PlatformHost.start();
    RemoteNotificationPayload payload = new RemoteNotificationPayload("Your turn");
    payload.setExtras(Map.of("stage", "3"));
    RemoteNotification.getRemoteNotificationsEnabled(new Result());
    // The field is read without waiting, so the refusal must reach the callback before the call
    // returns.
    assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, ((Error) answer).getCode());
    RemoteNotification.setRemoteNotificationsEnabled(true, new Result());
    assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, ((Error) answer).getCode());
    RemoteNotification.send("u1", payload, new Result());
    // answer() also clears the field, so the next awaited check cannot see this error.
    assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, ((Error) answer()).getCode());

    PlatformHost.initialize();
    PlatformHost.login("u1");
    RemoteNotification.getRemoteNotificationsEnabled(new Result());
    // A freshly logged-in user starts with the push setting off.
    assertEquals(false, answer());
    RemoteNotification.setRemoteNotificationsEnabled(true, new Result());
    assertEquals("done", answer());
    RemoteNotification.getRemoteNotificationsEnabled(new Result());
    assertEquals(true, answer());

    RemoteNotification.send("u1", payload, new Result());
    RemoteNotificationResponse sent = (RemoteNotificationResponse) answer();
    // The server records each push it receives; this test sends only one, so it is at index 0.
    JSONObject push = server.pushes().get(0);
    assertEquals(sent.getId(), push.getString("id"));
    assertEquals("u1", sent.getRecipientId());
    assertEquals("Your turn", push.getJSONObject("payload").getString("message"));
    // The extras map travels as a JSON string inside the payload, so it is parsed a second time to
    // read "stage".
    assertEquals("3", new JSONObject(push.getJSONObject("payload").getString("extras")).getString("stage"));
    server.stop();
  }

  /**
   * Blocks until a callback has written, then returns that value and sets the field back to null,
   * so two reads in a row never return the same answer.
   */
  private Object answer() {
    PlatformHost.await(() -> answer != null);
    Object taken = answer;
    answer = null;
    return taken;
  }

  /**
   * One class answers all three callback interfaces. Each onSuccess overload stores what it got,
   * and the no-argument success stores "done" so that it can be told apart from null.
   */
  private class Result implements RemoteNotification.OnGetRemoteNotificationsEnabledComplete,
      RemoteNotification.OnSetRemoteNotificationsEnabledComplete, RemoteNotification.OnSendComplete {
    @Override public void onSuccess(boolean enabled) { answer = enabled; }
    @Override public void onSuccess() { answer = "done"; }
    @Override public void onSuccess(RemoteNotificationResponse response) { answer = response; }
    @Override public void onError(Error error) { answer = error; }
  }
}

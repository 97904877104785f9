package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.ralnevan.android.gcm.IIDListenerService;
import com.ralnevan.android.gcm.MessageListenerService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.dot.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.platform.PlatformServer;

/**
 * Google's push service (GCM, which can't be had here) for tests and the start command, in the system's part:
 * this app's registration id is the token the InstanceID stand-in gives for the app's sender id (string
 * gcm_defaultSenderId); deliver() hands the pushes the platform server stand-in recorded for that id to the app,
 * each as Play services would: a com.google.android.c2dm.intent.RECEIVE start command of MessageListenerService
 * whose extras are the message's data and "from" (the sender id). refreshToken() renews the instance id and starts
 * IIDListenerService, as Play services do when the app's tokens must be fetched again.
 */
public final class GcmHost {
  private static int looked = 0; // the server's pushes already looked at

  public static String registrationId() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    return InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
  }

  /** Hands on the pushes recorded since the last call that are addressed to this app; gives how many. */
  public static int deliver(PlatformServer server) throws IOException, JSONException {
    List<JSONObject> pushes = server.pushes();
    int handed = 0;
    for (; looked < pushes.size(); looked++) {
      JSONArray to = pushes.get(looked).getJSONArray("registrationIds");
      for (int i = 0; i < to.length(); i++) {
        if (to.getString(i).equals(registrationId())) {
          message(pushes.get(looked).getJSONObject("payload"));
          handed++;
        }
      }
    }
    return handed;
  }

  /** One message (string values) to MessageListenerService; returns when the SDK has handled it. */
  public static void message(JSONObject data) throws JSONException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("from", app.getString(R.string.gcm_defaultSenderId));
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      intent.putExtra(key, data.getString(key));
    }
    start(MessageListenerService.class, intent);
  }

  public static void refreshToken() throws IOException {
    InstanceID.getInstance(RuntimeEnvironment.getApplication()).deleteInstanceID();
    start(IIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"));
  }

  private static <T extends Service> void start(Class<T> service, Intent intent) {
    intent.setClass(RuntimeEnvironment.getApplication(), service);
    final ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
    PlatformHost.await(() -> shadowOf(controller.get()).isStoppedBySelf());
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }
}

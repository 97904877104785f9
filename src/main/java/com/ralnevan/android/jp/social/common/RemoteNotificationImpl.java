/*
 * Each server operation has a private error helper that logs the failure and notifies the listener
 * only when it is non-null. The helper is used both for synchronous failures and by the handler's
 * failure hooks. Before any request, a JSONException while building params maps to BAD_REQUEST,
 * and an SDKException from obtaining the client maps to RALNEVAN_NOT_INITIALIZED. Success paths
 * are not logged; they only reach the listener when there is one.
 */
package com.ralnevan.android.jp.social.common;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.Error;
import com.ralnevan.android.gcm.RemoteNotificationController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation behind RemoteNotification. The device-side calls (listener, client, payload,
 * status bar) go to RemoteNotificationController, under the names it uses, and work before the SDK
 * is initialized. send and the enabled flag are JSON-RPC calls ("remoteNotification.*").
 */
public final class RemoteNotificationImpl {
  /**
   * Tag for every error log in this class, written by the three error helpers.
   */
  private static final String TAG = "RemoteNotificationImpl";

  /**
   * Private constructor: only static entry points and nested handlers.
   */
  private RemoteNotificationImpl() {
  }

  public static void setListener(final RemoteNotification.RemoteNotificationListener listener) {
    RemoteNotificationController.setListener(listener);
  }

  public static void setRemoteNotificationClient(final RemoteNotification.RemoteNotificationClient client) {
    RemoteNotificationController.setClient(client);
  }

  public static RemoteNotificationPayload extractPayloadFromIntent(final Intent intent) {
    return RemoteNotificationController.parsePayload(intent);
  }

  public static void displayStatusBarNotification(final Context context, final Intent intent) {
    RemoteNotificationController.showNotification(context, intent);
  }

  /**
   * Asks the server to push payload to the user recipientId. A missing recipient or payload is
   * reported synchronously with code 400. A null onComplete is allowed; the outcome is then only
   * logged.
   */
  public static void send(final String recipientId, final RemoteNotificationPayload payload,
      final RemoteNotification.OnSendComplete onComplete) {
    // The recipient is checked first, so a call missing both the recipient and the payload reports
    // only the recipient error.
    if (recipientId == null || recipientId.length() == 0) {
      sendError(onComplete, new Error(ErrorMap.BAD_REQUEST, "Illegal length of recipientId"));
    } else if (payload == null) {
      sendError(onComplete, new Error(ErrorMap.BAD_REQUEST, "payload is null"));
    } else {
      try {
        ApiClient client = NetworkClientFactory.getApiClient(false);
        JSONObject requestParams = new JSONObject();
        requestParams.put("recipientId", recipientId);
        // The payload travels as a nested JSON object under "payload", built by the payload
        // itself.
        requestParams.put("payload", payload.toJsonObject());
        requestParams.put("appId", "@app");
        // The handler receives onComplete as given, possibly null, and relies on sendError for
        // null-safe failure reporting.
        client.sendRequest("remoteNotification.send", requestParams, new SendCallback(onComplete));
      } catch (JSONException e) {
        sendError(onComplete, new Error(ErrorMap.BAD_REQUEST, e));
      } catch (SDKException e) {
        sendError(onComplete, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      }
    }
  }

  /**
   * Logging comes before the null check, so a failure is recorded even when no listener was given.
   */
  private static void sendError(final RemoteNotification.OnSendComplete onComplete, final Error error) {
    Logger.e(TAG, "send failure " + error.getCode() + " " + error.getDescription());
    if (onComplete != null) {
      onComplete.onError(error);
    }
  }

  protected static class SendCallback extends JsonResponseHandler {
    /**
     * May be null; each hook checks for this directly or through sendError.
     */
    protected RemoteNotification.OnSendComplete callback;

    SendCallback(RemoteNotification.OnSendComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      if (this.callback != null) {
        // The whole reply is handed to RemoteNotificationResponse.createFromJson; with no listener
        // the reply is dropped without logging.
        this.callback.onSuccess(RemoteNotificationResponse.createFromJson(response));
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      // Network failures become NETWORK_UNAVAILABLE and go through the same log-then-notify path
      // as synchronous errors.
      sendError(this.callback, new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      sendError(this.callback, error);
    }
  }

  /**
   * Reads the user's push setting for this app from the server. A null onComplete is allowed.
   */
  public static void getRemoteNotificationsEnabled(
      final RemoteNotification.OnGetRemoteNotificationsEnabledComplete onComplete) {
    // Takes no arguments to validate; only the app marker is sent.
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      requestParams.put("appId", "@app");
      client.sendRequest("remoteNotification.getEnabled", requestParams, new GetEnabledCallback(onComplete));
    } catch (JSONException e) {
      getEnabledError(onComplete, new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      getEnabledError(onComplete, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Same log-then-notify-if-present pattern as sendError, for the getEnabled operation.
   */
  private static void getEnabledError(final RemoteNotification.OnGetRemoteNotificationsEnabledComplete onComplete,
      final Error error) {
    Logger.e(TAG, "getRemoteNotificationsEnabled failure " + error.getCode() + " " + error.getDescription());
    if (onComplete != null) {
      onComplete.onError(error);
    }
  }

  protected static class GetEnabledCallback extends JsonResponseHandler {
    protected RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback;

    GetEnabledCallback(RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      // The result is {"enabled": true|false}.
      boolean enabled;
      try {
        // Android's getBoolean also accepts the strings "true" and "false"; a missing key or any
        // other value throws JSONException.
        enabled = response.getBoolean("enabled");
      } catch (JSONException e) {
        getEnabledError(this.callback, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
        // Returning here prevents onSuccess after the error; the failure is logged even when no
        // listener was given.
        return;
      }
      if (this.callback != null) {
        this.callback.onSuccess(enabled);
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      getEnabledError(this.callback, new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      getEnabledError(this.callback, error);
    }
  }

  /**
   * Stores the user's push setting for this app on the server, together with this device's stored
   * registration id ("" when none has been received yet), so the server knows where to push.
   * A null onComplete is allowed.
   */
  public static void setRemoteNotificationsEnabled(final boolean enabled,
      final RemoteNotification.OnSetRemoteNotificationsEnabledComplete onComplete) {
    // The registration id is read when the call is made, so one that arrives later is not sent by
    // this call.
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      requestParams.put("enabled", enabled);
      requestParams.put("registrationId", RemoteNotificationController.getStoredRegistrationId());
      requestParams.put("appId", "@app");
      client.sendRequest("remoteNotification.setEnabled", requestParams, new SetEnabledCallback(onComplete));
    } catch (JSONException e) {
      setEnabledError(onComplete, new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      setEnabledError(onComplete, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Same log-then-notify-if-present pattern, for the setEnabled operation.
   */
  private static void setEnabledError(final RemoteNotification.OnSetRemoteNotificationsEnabledComplete onComplete,
      final Error error) {
    Logger.e(TAG, "setRemoteNotificationsEnabled failure " + error.getCode() + " " + error.getDescription());
    if (onComplete != null) {
      onComplete.onError(error);
    }
  }

  protected static class SetEnabledCallback extends JsonResponseHandler {
    protected RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback;

    SetEnabledCallback(RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      // Any non-error response counts as success.
      if (this.callback != null) {
        this.callback.onSuccess();
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      // Network failures become NETWORK_UNAVAILABLE through setEnabledError.
      setEnabledError(this.callback, new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      setEnabledError(this.callback, error);
    }
  }
}

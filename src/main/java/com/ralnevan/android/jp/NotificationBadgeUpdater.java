/*
 * Fetches the unread notification count for the community button's badge. update first checks
 * CommunityButtonManager for a shown button, then sends "notification.getBadgeCount" through the
 * shared ApiClient with a BadgeCountCallback. The callback reads badgeCount and sets it on
 * whatever button CommunityButtonManager holds at that moment. The instance is a lazily created
 * singleton, and showCommunityButton calls update right after adding a button.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the unread count on the community button's badge: update asks the server
 * (JSON-RPC "notification.getBadgeCount") while a button is shown. Failures are only logged.
 */
public class NotificationBadgeUpdater {
  private static final String TAG = "NotificationBadgeUpdater";
  private static NotificationBadgeUpdater instance = null;

  private NotificationBadgeUpdater() {
  }

  public static synchronized NotificationBadgeUpdater getInstance() {
    if (instance == null) {
      instance = new NotificationBadgeUpdater();
    }
    return instance;
  }

  public void update() {
    // No request is sent while no button is shown, since the count would have nowhere to go.
    if (CommunityButtonManager.getInstance().getCommunityButton() == null) {
      return;
    }
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      requestParams.put("appId", "@app");
      client.sendRequest("notification.getBadgeCount", requestParams, new BadgeCountCallback());
    } catch (JSONException e) {
      // Failures here are only logged, and the badge keeps its previous count.
      Logger.e(TAG, "cannot build the badge count request", e);
    } catch (SDKException e) {
      Logger.e(TAG, "cannot ask for the badge count", e);
    }
  }

  /**
   * The result is {"badgeCount": n}. It is shown on the button shown when it arrives.
   */
  private static class BadgeCountCallback extends JsonResponseHandler {
    BadgeCountCallback() {
      super(null);
    }

    @Override
    public void onResponse(JSONObject response) {
      final int count;
      try {
        // A missing or non-numeric badgeCount leaves the badge unchanged.
        count = response.getInt("badgeCount");
      } catch (JSONException e) {
        Logger.e(TAG, "unexpected badge count response: " + response);
        return;
      }
      // The button is looked up again because it may have been hidden or replaced while the
      // request was out. If it was hidden, the count is dropped.
      final CommunityButton button = CommunityButtonManager.getInstance().getCommunityButton();
      if (button != null) {
        button.setBadgeCount(count);
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e(TAG, "badge count request failure due to not connecting to the server: "
          + throwable.getMessage());
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      Logger.e(TAG, "badge count request failure" + error.getCode() + error.getDescription());
    }
  }
}

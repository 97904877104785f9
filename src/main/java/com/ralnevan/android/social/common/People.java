package com.ralnevan.android.social.common;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * People API: the user logged in on this device.
 */
public final class People {
  /**
   * Gets the current user from the server ("people.getCurrentUser").
   *
   * @param fields profile fields to return besides the id, or null for the server's default set
   * @param onComplete receives the user or an error
   */
  public static void getCurrentUser(ArrayList<String> fields, OnGetUserComplete onComplete) {
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      if (fields != null) {
        requestParams.put("fields", new JSONArray(fields));
      }
      requestParams.put("appId", "@app");
      client.sendRequest("people.getCurrentUser", requestParams, new GetUserCallback(onComplete));
    } catch (JSONException e) {
      onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * The result is the user object itself; one without an "id" is an unexpected response.
   */
  protected static class GetUserCallback extends JsonResponseHandler {
    protected OnGetUserComplete callback;

    GetUserCallback(OnGetUserComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      try {
        response.getString("id");
        this.callback.onSuccess(User.createFromJson(response));
      } catch (JSONException e) {
        this.callback.onError(new com.ralnevan.android.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e("People", "getCurrentUser request failure due to not connecting to the server: "
          + throwable.getMessage());
      this.callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
      Logger.e("People", "getCurrentUser request failure" + error.getCode() + error.getDescription());
      this.callback.onError(error);
    }
  }

  public static interface OnGetUserComplete {
    public void onSuccess(User user);

    public void onError(com.ralnevan.android.Error error);
  }
}

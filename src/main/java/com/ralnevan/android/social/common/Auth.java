/*
 * Asks the server to authorize a token. authorizeToken checks the token, builds the
 * "auth.authorizeToken" params and sends them through ApiClient, and AuthorizeTokenCallback turns
 * each JSON-RPC outcome into exactly one call on OnAuthorizeTokenComplete. Errors raised before
 * sending (an empty token, or an uninitialized SDK) reach the callback synchronously on the
 * caller's thread, while server answers arrive later on the main thread.
 */
package com.ralnevan.android.social.common;

import android.text.TextUtils;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth API: has the server authorize a token for the current user.
 */
public final class Auth {
  /**
   * Exchanges an unauthorized token for an authorized one ("auth.authorizeToken").
   *
   * @param token the unauthorized token; must not be null or empty
   * @param onComplete receives the authorized token or an error
   */
  public static void authorizeToken(String token, OnAuthorizeTokenComplete onComplete) {
    // A null or empty token is rejected locally with BAD_REQUEST, and no request is sent.
    if (TextUtils.isEmpty(token)) {
      onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, "Illegal length of token"));
      return;
    }
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      requestParams.put("token", token);
      requestParams.put("appId", "@app");
      // sendRequest throws SDKException before any network work when the session, app credentials
      // or device config are missing, which is reported below as RALNEVAN_NOT_INITIALIZED.
      client.sendRequest("auth.authorizeToken", requestParams, new AuthorizeTokenCallback(onComplete));
    } catch (JSONException e) {
      onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * The result carries the authorized token under "token".
   */
  protected static class AuthorizeTokenCallback extends JsonResponseHandler {
    protected OnAuthorizeTokenComplete callback;

    AuthorizeTokenCallback(OnAuthorizeTokenComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      try {
        // A non-object result reaches here wrapped as {"result": value}, so it has no "token" key
        // and ends as SERVER_UNEXPECTED_RESPONSE.
        this.callback.onSuccess(response.getString("token"));
      } catch (JSONException e) {
        this.callback.onError(new com.ralnevan.android.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e("Auth", "authorizeToken request failure due to not connecting to the server: "
          + throwable.getMessage());
      // Non-2xx statuses also arrive here and are reported as NETWORK_UNAVAILABLE as well, without
      // reading the response body.
      this.callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
      Logger.e("Auth", "authorizeToken request failure" + error.getCode() + error.getDescription());
      // The Error built from the server's code and message is passed on unchanged.
      this.callback.onError(error);
    }
  }

  public static interface OnAuthorizeTokenComplete {
    public void onSuccess(String token);

    public void onError(com.ralnevan.android.Error error);
  }
}

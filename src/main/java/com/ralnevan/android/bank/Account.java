/*
 * Fetches the current user's coin balance with one JSON-RPC request. getBalance builds the params
 * and sends "bank.getBalance" through the shared ApiClient. GetBalanceCallback then turns the
 * answer into onSuccess or onError. Errors raised before sending (params that cannot be built, an
 * SDK that is not set up) reach onError at once, on the caller's thread.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's coin account. getBalance asks the server (JSON-RPC "bank.getBalance") and
 * reports the balance through the callback, on the main thread.
 */
public final class Account {
  private static final String TAG = "Account";

  private Account() {
  }

  public static interface OnGetBalanceComplete {
    public void onSuccess(int balance);

    public void onError(Error error);
  }

  public static void getBalance(final OnGetBalanceComplete onComplete) {
    try {
      // An SDKException from getting the client or sending the request is reported as
      // RALNEVAN_NOT_INITIALIZED; a JSONException from building the params is reported as
      // BAD_REQUEST.
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      // appId is sent as the literal "@app", as in the other requests in this SDK.
      requestParams.put("appId", "@app");
      client.sendRequest("bank.getBalance", requestParams, new GetBalanceCallback(onComplete));
    } catch (JSONException e) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  protected static class GetBalanceCallback extends JsonResponseHandler {
    protected OnGetBalanceComplete callback;

    GetBalanceCallback(OnGetBalanceComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      // The result is {"balance": n}; a missing or non-numeric balance is an unexpected response.
      int balance;
      try {
        // For example, {"balance": 250} gives onSuccess(250), while {} makes getInt throw and ends
        // in onError.
        balance = response.getInt("balance");
      } catch (JSONException e) {
        this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
        return;
      }
      this.callback.onSuccess(balance);
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e(TAG, "getBalance request failure due to not connecting to the server: "
          + throwable.getMessage());
      // The raw response text is not used; only the throwable is kept in the Error.
      this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      Logger.e(TAG, "getBalance request failure" + error.getCode() + error.getDescription());
      // The server's Error is passed on unchanged.
      this.callback.onError(error);
    }
  }
}

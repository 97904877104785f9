/*
 * Each of the three public methods validates its argument, builds a JSON params object and sends
 * it through the ApiClient with a handler that turns the reply into a call on the caller's
 * listener. Before any request, a JSONException while building params is reported as BAD_REQUEST
 * and an SDKException from obtaining the client as RALNEVAN_NOT_INITIALIZED. GetEntriesCallback
 * parses an "entry" object into a map. Update and delete share KeysCallback, which parses a "keys"
 * array and reports through the onKeys and onFailed hooks. Each subclass forwards those hooks to
 * its own typed listener.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation behind Appdata: key-value strings kept on the server for the current user and
 * app, through the JSON-RPC methods "appdata.get", "appdata.update" and "appdata.delete". Empty
 * arguments are reported synchronously with code 400, before any request.
 */
public final class AppdataImpl {
  /**
   * Tag for the Logger.e calls made by the response handlers below.
   */
  private static final String TAG = "Appdata";

  /**
   * Private constructor: the class holds only static methods and nested handlers.
   */
  private AppdataImpl() {
  }

  public static void getEntries(final ArrayList<String> keys, final Appdata.OnGetEntriesComplete onComplete) {
    if (keys == null || keys.size() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of keys parameter"));
    } else {
      try {
        // Fetched inside the try so an SDKException here becomes a RALNEVAN_NOT_INITIALIZED error
        // instead of escaping to the caller.
        ApiClient client = NetworkClientFactory.getApiClient(false);
        JSONObject requestParams = new JSONObject();
        requestParams.put("keys", new JSONArray(keys));
        requestParams.put("appId", "@app");
        client.sendRequest("appdata.get", requestParams, new GetEntriesCallback(onComplete));
      } catch (JSONException e) {
        // A failure while building params is a local problem, so it is reported as a bad request,
        // not a server error.
        onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
      } catch (SDKException e) {
        onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      }
    }
  }

  public static void updateEntries(final HashMap<String, String> entries,
      final Appdata.OnUpdateEntriesComplete onComplete) {
    if (entries == null || entries.size() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of entries parameter"));
    } else {
      try {
        ApiClient client = NetworkClientFactory.getApiClient(false);
        JSONObject entryJson = new JSONObject();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
          // With org.json, putting a null value removes the name, so entries whose value is null
          // are left out of the request.
          entryJson.put(entry.getKey(), entry.getValue());
        }
        JSONObject requestParams = new JSONObject();
        requestParams.put("entry", entryJson);
        requestParams.put("appId", "@app");
        client.sendRequest("appdata.update", requestParams, new UpdateEntriesCallback(onComplete));
      } catch (JSONException e) {
        onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
      } catch (SDKException e) {
        onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      }
    }
  }

  /**
   * Same request shape as getEntries but for "appdata.delete"; DeleteEntriesCallback reports the
   * keys from the server's reply.
   */
  public static void deleteEntries(final ArrayList<String> keys, final Appdata.OnDeleteEntriesComplete onComplete) {
    if (keys == null || keys.size() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of keys parameter"));
    } else {
      try {
        ApiClient client = NetworkClientFactory.getApiClient(false);
        JSONObject requestParams = new JSONObject();
        requestParams.put("keys", new JSONArray(keys));
        requestParams.put("appId", "@app");
        client.sendRequest("appdata.delete", requestParams, new DeleteEntriesCallback(onComplete));
      } catch (JSONException e) {
        onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
      } catch (SDKException e) {
        onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      }
    }
  }

  /**
   * The result is {"entry": {key: value, ...}}, holding only the keys that exist.
   */
  protected static class GetEntriesCallback extends JsonResponseHandler {
    /**
     * Listener that receives the parsed map or the error.
     */
    protected Appdata.OnGetEntriesComplete callback;

    GetEntriesCallback(Appdata.OnGetEntriesComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      // The map is filled completely before onSuccess, so a malformed value partway through yields
      // only an error and never a partial map.
      HashMap<String, String> entryHash = new HashMap<String, String>();
      try {
        // A missing or non-object "entry" throws JSONException and is reported as
        // SERVER_UNEXPECTED_RESPONSE.
        JSONObject entryJson = response.getJSONObject("entry");
        Iterator<String> keys = entryJson.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // getString coerces non-string values, so a number or boolean arrives in the map as its
          // string form.
          entryHash.put(key, entryJson.getString(key));
        }
      } catch (JSONException e) {
        this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
        // Returning here keeps onSuccess from also being called after the error.
        return;
      }
      this.callback.onSuccess(entryHash);
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e(TAG, "getEntries request failure due to not connecting to the server: "
          + throwable.getMessage());
      // The throwable is wrapped as NETWORK_UNAVAILABLE; the raw response text is not used.
      this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      Logger.e(TAG, "getEntries request failure" + error.getCode() + error.getDescription());
      // The server's own error is passed on unchanged.
      this.callback.onError(error);
    }
  }

  /**
   * Update and delete: the result is {"keys": [...]}, the keys the server stored or removed.
   */
  protected abstract static class KeysCallback extends JsonResponseHandler {
    /**
     * Used only in log messages, to tell update failures from delete failures.
     */
    private final String operation;

    /**
     * The listener is taken as Object so both listener types can be handed to the superclass; each
     * subclass keeps its own typed copy.
     */
    KeysCallback(Object callback, String operation) {
      super(callback);
      this.operation = operation;
    }

    /**
     * Called with the parsed key list once the whole "keys" array has been read.
     */
    protected abstract void onKeys(ArrayList<String> keys);

    /**
     * Called for a malformed reply, a network failure or a server error.
     */
    protected abstract void onFailed(Error error);

    @Override
    public void onResponse(JSONObject response) {
      // All keys are collected first; a missing or non-array "keys" gives
      // SERVER_UNEXPECTED_RESPONSE and onKeys is not called.
      ArrayList<String> keys = new ArrayList<String>();
      try {
        JSONArray keysJson = response.getJSONArray("keys");
        for (int i = 0; i < keysJson.length(); i++) {
          keys.add(keysJson.getString(i));
        }
      } catch (JSONException e) {
        onFailed(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
        return;
      }
      onKeys(keys);
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e(TAG, this.operation + " request failure due to not connecting to the server: "
          + throwable.getMessage());
      onFailed(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      Logger.e(TAG, this.operation + " request failure" + error.getCode() + error.getDescription());
      onFailed(error);
    }
  }

  /**
   * Routes KeysCallback's outcomes to the update listener, which receives the keys the server
   * reports as stored.
   */
  protected static class UpdateEntriesCallback extends KeysCallback {
    protected Appdata.OnUpdateEntriesComplete callback;

    UpdateEntriesCallback(Appdata.OnUpdateEntriesComplete callback) {
      super(callback, "updateEntries");
      this.callback = callback;
    }

    @Override
    protected void onKeys(ArrayList<String> keys) {
      this.callback.onSuccess(keys);
    }

    @Override
    protected void onFailed(Error error) {
      this.callback.onError(error);
    }
  }

  /**
   * Routes KeysCallback's outcomes to the delete listener, which receives the keys the server
   * reports as removed.
   */
  protected static class DeleteEntriesCallback extends KeysCallback {
    protected Appdata.OnDeleteEntriesComplete callback;

    DeleteEntriesCallback(Appdata.OnDeleteEntriesComplete callback) {
      super(callback, "deleteEntries");
      this.callback = callback;
    }

    @Override
    protected void onKeys(ArrayList<String> keys) {
      this.callback.onSuccess(keys);
    }

    @Override
    protected void onFailed(Error error) {
      this.callback.onError(error);
    }
  }
}

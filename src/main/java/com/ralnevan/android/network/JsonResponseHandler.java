package com.ralnevan.android.network;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;

import java.util.Collections;

import jp.obtarel.android.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON-RPC response from ApiClient into one of three outcomes: success, server error or
 * network failure. Each outcome has two names (onSuccess = onResponse, onError = onServerError,
 * onFailure = onNetworkFailure); the first is called, and its default body calls the second, so a
 * subclass may override either.
 */
public abstract class JsonResponseHandler extends ResponseHandler {

    private static final String TAG = "JsonResponseHandler";

    /** callback: the caller's callback, which the subclass keeps and reports to. */
    public JsonResponseHandler(Object callback) {
    }

    /**
     * Parses the body of a 2xx answer. A "result" that is not an object is wrapped as
     * {"result": value}; an "error" {code, message} becomes an Error; anything else is
     * SERVER_UNEXPECTED_RESPONSE.
     */
    @Override
    public final void onSuccess(String content) {
        JSONObject response;
        try {
            response = new JSONObject(content == null ? "" : content);
        } catch (JSONException e) {
            onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
            return;
        }
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            int code = error.optInt("code", ErrorMap.SERVER_UNEXPECTED_RESPONSE);
            String message = error.optString("message", null);
            onError(message == null ? new Error(code) : new Error(code, message), error);
        } else if (response.has("result")) {
            JSONObject result = response.optJSONObject("result");
            if (result == null) {
                result = new JSONObject(Collections.singletonMap("result", response.opt("result")));
            }
            onSuccess(result);
        } else {
            onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), response);
        }
    }

    public void onSuccess(JSONObject response) {
        onResponse(response);
    }

    public void onResponse(JSONObject response) {
        Logger.verbose(TAG, "unhandled response: " + response);
    }

    public void onError(Error error, JSONObject errorJson) {
        onServerError(error, errorJson);
    }

    public void onServerError(Error error, JSONObject errorJson) {
        Logger.warn(TAG, "unhandled server error " + error.getCode() + ": " + error.getDescription());
    }

    /** A transport failure or a non-2xx status; content is the response body, if any. */
    @Override
    public void onFailure(Throwable error, String content) {
        onNetworkFailure(error, content);
    }

    public void onNetworkFailure(Throwable error, String content) {
        Logger.warn(TAG, "unhandled network failure: " + error);
    }
}

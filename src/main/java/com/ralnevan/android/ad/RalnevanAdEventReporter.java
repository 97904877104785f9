package com.ralnevan.android.ad;

import android.text.TextUtils;

import com.ralnevan.android.ConfigKeyBuilder;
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
 * Ad Event Reporter
 */
public final class RalnevanAdEventReporter {

    /** Interface for code to be executed upon success or failure of sendCustomEvent API call */
    public static interface OnSendCustomEventComplete {
        /** Interface code to be executed on a successful response from the API call.  */
        public void onSuccess();

        /**
         * Interface code to be executed on a unsuccessful response from the API call.
         *
         * @param error Ralnevan Error
         */
        public void onError(Error error);
    }

    /**
     * Turns JsonResponseHandler outcomes into the public callback. Transport failures become
     * NETWORK_UNAVAILABLE, and server errors are passed on unchanged.
     */
    private static class SendCustomEventHandler extends JsonResponseHandler {

        protected OnSendCustomEventComplete callback;

        SendCustomEventHandler(OnSendCustomEventComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject responseJSON) {

            // The response body is only logged. Any successful response counts as success,
            // whatever its content.
            Logger.debug("RalnevanJsonHttpResponseHandler", "sendCustomEvent - response from server:" + responseJSON);
            this.callback.onSuccess();
        }

        @Override
        public void onFailure(Throwable error, String responseString) {

            Logger.error("RalnevanJsonHttpResponseHandler",
                "sendCustomEvent - request failure due to not connecting to the server: " + error.getMessage());
            this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public void onError(Error error, JSONObject responseJSON) {

            Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure" + error.getCode() + " - "
                    + error.getDescription());
            this.callback.onError(error);
        }

    }

    /**
     * Used by apps to indicate that a specific action in their own game has occurred.
     *
     * @param eventId Identifier that represents a game specific event
     * @param callback Interface onSuccess or onError to be called when the event is sent
     */
    public static void sendCustomEvent(String eventId, OnSendCustomEventComplete callback) {

        // Null and "" are rejected before any network work. In that case the callback is never
        // called and the caller gets the exception.
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        String duid = ConfigKeyBuilder.getInstance().getDuid();

        try {
            ApiClient client = NetworkClientFactory.createClient(false);
            JSONObject parameters = new JSONObject();

            parameters.put("appId", "@app");
            parameters.put("duid", duid);
            parameters.put("eventId", eventId);
            // Every outcome path, including the catch blocks below, dereferences callback, so it
            // must not be null.
            client.sendRequest("app.fireCustomEvent", parameters, new SendCustomEventHandler(callback));

        } catch (JSONException jsone) {
            // all keys are constant strings so this should never get thrown
            callback.onError(new Error(ErrorMap.BAD_REQUEST, jsone));
        } catch (SDKException se) {
            // An SDKException from creating the client or sending the request reaches the callback
            // as RALNEVAN_NOT_INITIALIZED and is not thrown to the caller.
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, se));
        }
    }
}

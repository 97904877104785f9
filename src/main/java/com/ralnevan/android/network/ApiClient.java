package com.ralnevan.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.SessionInfo;
import com.ralnevan.android.lang.SDKException;

import java.util.concurrent.atomic.AtomicInteger;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON-RPC 2.0 requests to the SDK server endpoint. The request carries the app's consumer
 * key and the device's duid (the server keeps the login session per device). It is asynchronous,
 * and the handler is called on the main thread.
 */
public class ApiClient {

    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    private final HttpClient httpClient = new HttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param endpointUrl the JSON-RPC endpoint, see RequestHelper.buildUrl.
     */
    public ApiClient(String endpointUrl) {
        httpClient.setBaseUrl(endpointUrl);
    }

    /**
     * Posts {"jsonrpc":"2.0","id":n,"method":method,"params":params}.
     * @throws SDKException if the SDK has no session with app credentials yet.
     */
    public void sendRequest(String method, JSONObject params, final JsonResponseHandler handler)
        throws SDKException {

        SessionInfo session = SessionInfo.getInstance();
        if (session == null || session.getAppCredentials() == null || !ConfigKeyBuilder.isInitialized()) {
            throw new SDKException("Ralnevan is not initialized.");
        }

        JSONObject envelope = new JSONObject();
        try {
            envelope.put("jsonrpc", "2.0");
            envelope.put("id", nextRequestId.getAndIncrement());
            envelope.put("method", method);
            envelope.put("params", params);
        } catch (JSONException e) {
            // Only a null key throws here, and every key is a constant.
            throw new IllegalStateException(e);
        }

        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(envelope.toString());
        request.setHeader("Content-Type", "application/json");
        request.setHeader("X-Ralnevan-Consumer-Key", session.getAppCredentials().getKey());
        request.setHeader("X-Ralnevan-Device", ConfigKeyBuilder.getInstance().getDuid());

        httpClient.send(request, new ResponseHandler() {
            @Override
            public void onSuccess(final String content) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(content);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable error, final String content) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(error, content);
                    }
                });
            }
        });
    }
}

package jp.obtarel.dot;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.sphybrid.utils.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket connections for the page's "websocket" command.
 * <p>
 * Commands (the command's JSON object):
 * <ul>
 * <li>{"cmd":"open", "callback":N, "url":"ws://..." or "wss://..."} opens a connection. The JS
 * callback N names the connection and receives all its events, so the page keeps it registered
 * until the close event.</li>
 * <li>{"cmd":"send", "callback":N, "data":"text"} sends a text message.</li>
 * <li>{"cmd":"close", "callback":N} closes the connection.</li>
 * </ul>
 * Events, each a reply to callback N: {"event":"open"}, {"event":"message","data":"text"},
 * {"event":"close","data":"reason"}, {"event":"error","data":"description"}.
 */
public class WebSocketJSBridge {

    private static final String TAG = "WebSocketJSBridge";

    // Touched only on the main thread.
    private final Map<Integer, WebSocketClient> connections = new HashMap<Integer, WebSocketClient>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void parse(JSONObject args) throws JSONException {
        String cmd = args.getString("cmd");
        int callbackId = args.getInt("callback");
        if (cmd.equals("open")) {
            open(callbackId, args.getString("url"));
        } else if (cmd.equals("send")) {
            WebSocketClient client = connections.get(callbackId);
            if (client == null || !client.isOpen()) {
                reply(callbackId, "error", "not open");
            } else {
                client.send(args.getString("data"));
            }
        } else if (cmd.equals("close")) {
            WebSocketClient client = connections.get(callbackId);
            if (client != null) {
                client.close();
            }
        } else if (Log.isShowDebugLog()) {
            Log.w(TAG, "unknown cmd: " + cmd);
        }
    }

    private void open(final int callbackId, String url) {
        WebSocketClient old = connections.remove(callbackId);
        if (old != null) {
            old.close();
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            reply(callbackId, "error", e.toString());
            return;
        }
        WebSocketClient client = new WebSocketClient(uri) {
            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // The library's host-name check calls SSLParameters.setEndpointIdentificationAlgorithm,
                // which Android has only from API 24 on; below it the check is skipped.
                if (Build.VERSION.SDK_INT >= 24) {
                    super.onSetSSLParameters(sslParameters);
                }
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                postReply(callbackId, "open", null);
            }

            @Override
            public void onMessage(String message) {
                postReply(callbackId, "message", message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                final WebSocketClient self = this;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (connections.get(callbackId) == self) {
                            connections.remove(callbackId);
                        }
                    }
                });
                postReply(callbackId, "close", reason);
            }

            @Override
            public void onError(Exception ex) {
                postReply(callbackId, "error", ex.toString());
            }
        };
        connections.put(callbackId, client);
        client.connect();
    }

    // Replies from the connection threads go through the main thread, like every other reply.
    private void postReply(final int callbackId, final String event, final String data) {
        mainHandler.post(new Runnable() {
            public void run() {
                reply(callbackId, event, data);
            }
        });
    }

    private void reply(int callbackId, String event, String data) {
        String args = "{\"event\":\"" + event + "\"" + (data != null ? ",\"data\":" + JSONObject.quote(data) : "") + "}";
        DotWebViewClient.sharedDotWebViewClient.registerCallback(callbackId, args);
    }
}

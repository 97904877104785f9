package jp.obtarel.dot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.sphybrid.AppConfig;

/**
 * Network helpers for requests to the game server. On the staging server (Credentials.isHanoi)
 * requests carry the basic-auth credentials of Credentials.
 */
public class NetworkUtil {

    /**
     * A client for the game server: it sends the web view's cookies of the game server (the
     * player's session) and, on the staging server, basic auth.
     */
    public static AsyncHttpClient createAsyncHttpClientWithBasicAuth(Dot activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        String cookies = CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL(""));
        if (cookies != null) {
            client.addHeader("Cookie", cookies);
        }
        String[] auth = Credentials.basicAuth(activity);
        if (auth != null) {
            client.setBasicAuth(auth[0], auth[1]);
        }
        return client;
    }

    public static boolean isNetworkConnectedOrConnecting(Dot activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Answers the game server's auth request with the staging credentials; any other request is
     * canceled.
     */
    public static void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String[] auth = Credentials.basicAuth(view.getContext());
        String gameServerHost = Uri.parse("http://" + AppConfig.getGameServer()).getHost();
        if (auth != null && host != null && host.equals(gameServerHost)) {
            handler.proceed(auth[0], auth[1]);
        } else {
            handler.cancel();
        }
    }
}

package jp.obtarel.dot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter for the page, through twitter4j: OAuth 1.0a authorization in the browser, the account's screen name,
 * and posting (text, URL and an optional image) from a dialog. The access token is kept in the preferences
 * "twitter".
 *
 * twitter4j is pointed at the service by application meta-data (AndroidManifest.xml):
 * twitterConsumerKey, twitterConsumerSecret, twitterCallbackURL (where the browser comes back; IntentProxyActivity
 * must take VIEW intents for it), twitterRestBaseURL (REST API base, ending in '/') and twitterOAuthBaseURL
 * (base of request_token, authorize, access_token and authenticate, ending in '/').
 *
 * Authorization: authorize gets a request token and opens its authorization page in the browser. The browser
 * comes back to twitterCallbackURL, IntentProxyActivity puts the "oauth_verifier" into the extra
 * "twitter_oauth_verifier" and starts Dot, and Dot hands the intent to receiveOAuthCallback, which exchanges it
 * for the access token. Dot is singleTask: the running Dot gets the intent through onNewIntent and passes it to
 * the static receiveOAuthCallback, so the waiting authorization is static too.
 * Network calls run on their own thread; every callback runs on the main thread.
 */
public class TwitterBridge {
    private static final String TAG = "TwitterBridge";

    private static final String META_CONSUMER_KEY = "twitterConsumerKey";
    private static final String META_CONSUMER_SECRET = "twitterConsumerSecret";
    private static final String META_CALLBACK_URL = "twitterCallbackURL";
    private static final String META_REST_BASE_URL = "twitterRestBaseURL";
    private static final String META_OAUTH_BASE_URL = "twitterOAuthBaseURL";

    private static final String PREFS = "twitter";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";

    /** The OAuth callback URL (meta-data twitterCallbackURL); null until the first TwitterBridge is made. */
    public static String twitterCallbackURL = null;

    private static Context context = null;

    // The authorization waiting for the browser to come back; null when none.
    private static Twitter pendingTwitter = null;
    private static RequestToken pendingRequestToken = null;
    private static Callback pendingCallback = null;

    private final Dot appController;

    public interface Callback {
        void onSuccess();

        void onError();
    }

    public interface CallbackWithArgs {
        /** objects[0] is the result (the screen name for getAccountName). */
        void onSuccess(Object... objects);

        void onError(Object... objects);
    }

    public interface DialogCallback extends Callback {
        void onCanceled();
    }

    public TwitterBridge(Dot appController) {
        this.appController = appController;
        context = appController.getApplicationContext();
        twitterCallbackURL = MetaDataUtils.getAppMetaData(context).getString(META_CALLBACK_URL);
    }

    public boolean hasAccessToken() {
        return loadAccessToken() != null;
    }

    public void clearAccessToken() {
        prefs().edit().remove(KEY_ACCESS_TOKEN).remove(KEY_ACCESS_TOKEN_SECRET).commit();
    }

    /** A newer authorize replaces a waiting one, which then gets onError. */
    public void authorize(final Callback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Twitter twitter = newTwitter(null);
                    RequestToken requestToken = twitter.getOAuthRequestToken(twitterCallbackURL);
                    // Built here: RequestToken.getAuthorizationURL uses twitter4j's global configuration.
                    final String authorizationURL = MetaDataUtils.getAppMetaData(context)
                            .getString(META_OAUTH_BASE_URL, "") + "authorize?oauth_token=" + requestToken.getToken();
                    final Callback replaced;
                    synchronized (TwitterBridge.class) {
                        replaced = pendingCallback;
                        pendingTwitter = twitter;
                        pendingRequestToken = requestToken;
                        pendingCallback = callback;
                    }
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (replaced != null) {
                                replaced.onError();
                            }
                            appController.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationURL)));
                        }
                    });
                } catch (Exception e) {
                    logError("authorize", e);
                    onMain(outcome(callback, false));
                }
            }
        });
    }

    /** Takes the verifier from the extra "twitter_oauth_verifier"; an intent without it is left alone. */
    public static void receiveOAuthCallback(Intent intent) {
        final String verifier = intent.getStringExtra("twitter_oauth_verifier");
        if (verifier == null) {
            return;
        }
        final Twitter twitter;
        final RequestToken requestToken;
        final Callback callback;
        synchronized (TwitterBridge.class) {
            twitter = pendingTwitter;
            requestToken = pendingRequestToken;
            callback = pendingCallback;
            pendingTwitter = null;
            pendingRequestToken = null;
            pendingCallback = null;
        }
        if (twitter == null) {
            logError("receiveOAuthCallback: no authorization is waiting", null);
            return;
        }
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    prefs().edit()
                            .putString(KEY_ACCESS_TOKEN, accessToken.getToken())
                            .putString(KEY_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret())
                            .commit();
                    onMain(outcome(callback, true));
                } catch (Exception e) {
                    logError("receiveOAuthCallback", e);
                    onMain(outcome(callback, false));
                }
            }
        });
    }

    /** The screen name of the authorized account, from verify credentials. */
    public void getAccountName(final CallbackWithArgs callback) {
        final AccessToken accessToken = loadAccessToken();
        if (accessToken == null) {
            callback.onError();
            return;
        }
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final String screenName = newTwitter(accessToken).verifyCredentials().getScreenName();
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(screenName);
                        }
                    });
                } catch (final Exception e) {
                    logError("getAccountName", e);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the post dialog with the text and the URL, authorizing first when there is no access token.
     * OK posts the (edited) text with the image at imageUrl, when there is one.
     */
    public static void showTweetDialog(final Dot activity, final String text, final String url,
            final String imageUrl, final DialogCallback callback) {
        TwitterBridge bridge = DotBootController.geTwitterBridge();
        if (bridge == null) {
            callback.onError();
            return;
        }
        if (!bridge.hasAccessToken()) {
            bridge.authorize(new Callback() {
                @Override
                public void onSuccess() {
                    showTweetDialog(activity, text, url, imageUrl, callback);
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
            return;
        }
        String message = text == null ? "" : text;
        if (url != null && !url.isEmpty()) {
            message = message.isEmpty() ? url : message + " " + url;
        }
        final EditText input = new EditText(activity);
        input.setText(message);
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateStatus(input.getText().toString(), imageUrl, callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCanceled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCanceled();
                    }
                })
                .show();
    }

    private static void updateStatus(final String status, final String imageUrl, final DialogCallback callback) {
        final AccessToken accessToken = loadAccessToken();
        inBackground(new Runnable() {
            @Override
            public void run() {
                InputStream image = null;
                boolean posted = false;
                try {
                    StatusUpdate update = new StatusUpdate(status);
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        image = new URL(imageUrl).openStream();
                        String name = Uri.parse(imageUrl).getLastPathSegment();
                        update.media(name != null ? name : "image", image);
                    }
                    newTwitter(accessToken).updateStatus(update);
                    posted = true;
                } catch (Exception e) {
                    logError("updateStatus", e);
                } finally {
                    if (image != null) {
                        try {
                            image.close();
                        } catch (IOException e) {
                        }
                    }
                }
                onMain(outcome(callback, posted));
            }
        });
    }

    /** A twitter4j client for the service named by the meta-data; with the access token when one is given. */
    private static Twitter newTwitter(AccessToken accessToken) {
        Bundle settings = MetaDataUtils.getAppMetaData(context);
        String oauthBaseURL = settings.getString(META_OAUTH_BASE_URL, "");
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(settings.getString(META_CONSUMER_KEY))
                .setOAuthConsumerSecret(settings.getString(META_CONSUMER_SECRET))
                .setRestBaseURL(settings.getString(META_REST_BASE_URL))
                .setOAuthRequestTokenURL(oauthBaseURL + "request_token")
                .setOAuthAuthorizationURL(oauthBaseURL + "authorize")
                .setOAuthAccessTokenURL(oauthBaseURL + "access_token")
                .setOAuthAuthenticationURL(oauthBaseURL + "authenticate");
        if (accessToken != null) {
            builder.setOAuthAccessToken(accessToken.getToken())
                    .setOAuthAccessTokenSecret(accessToken.getTokenSecret());
        }
        return new TwitterFactory(builder.build()).getInstance();
    }

    private static AccessToken loadAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_ACCESS_TOKEN, null);
        String tokenSecret = prefs.getString(KEY_ACCESS_TOKEN_SECRET, null);
        return (token != null && tokenSecret != null) ? new AccessToken(token, tokenSecret) : null;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void inBackground(Runnable task) {
        new Thread(task, TAG).start();
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Calls the callback's onSuccess or onError. */
    private static Runnable outcome(final Callback callback, final boolean success) {
        return new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        };
    }

    private static void logError(String what, Exception e) {
        if (Log.isShowDebugLog()) {
            Log.e(TAG, what + (e != null ? ": " + e : ""));
        }
    }
}

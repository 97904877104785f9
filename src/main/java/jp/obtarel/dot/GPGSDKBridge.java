/*
 * Wraps one GoogleApiClient for the page's games calls and turns its asynchronous connection
 * outcome into one answer to the pending signIn callback. signIn keeps the callback and connects.
 * onConnected, or a failed connect, reaches finishSignIn, which passes true or false to the
 * callback and clears it. A failure with a resolution opens the sign-in screen instead. Its result
 * returns through onActivityResultGPG: OK connects again, and anything else answers false.
 * initialize must run first, because the other instance methods use apiClient.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.ralnevan.android.sphybrid.utils.Log;

import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * Bridge to the games service (sign-in, achievements, leaderboards) for the page.
 * Connects silently on every start; only signIn from the page shows the sign-in screen. Achievements and
 * scores are sent only while connected. The static hooks reach the instance through DotBootController.
 */
public class GPGSDKBridge implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GPGSDKBridge";

    // Both differ from Dot's own request codes (8007, 8008).
    private static final int REQUEST_SIGN_IN = 9001;
    /**
     * Games screens use this code. onActivityResultGPG ignores their results, because it acts only
     * on REQUEST_SIGN_IN.
     */
    private static final int REQUEST_GAMES_UI = 9002;

    private GoogleApiClient apiClient = null;
    private Dot activity = null;
    // The page's pending signIn; null when none.
    private PlatformSuccessCallback signInCallback = null;
    // True while the sign-in screen is up, so failures of other connects do not open it again.
    private boolean resolvingSignIn = false;

    /**
     * Builds the client without connecting; onStartGPG or signIn connects it later.
     */
    public void initialize(Dot activity) {
        this.activity = activity;
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void signIn(Dot activity, PlatformSuccessCallback callback) {
        this.activity = activity;
        if (apiClient.isConnected()) {
            callback.onSuccess(true);
            return;
        }
        // A newer signIn replaces the pending one, and the earlier callback is answered false so
        // it does not wait forever.
        if (signInCallback != null) {
            signInCallback.onSuccess(false);
        }
        signInCallback = callback;
        apiClient.connect();
    }

    public void signOutFromGPG() {
        if (apiClient.isConnected()) {
            Games.signOut(apiClient);
        }
        apiClient.disconnect();
    }

    public boolean isConnected() {
        return apiClient.isConnected();
    }

    public void openAchievementUI(Dot activity) {
        if (isConnected("openAchievementUI")) {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), REQUEST_GAMES_UI);
        }
    }

    public void unlockAchievement(Dot activity, String id) {
        if (isConnected("unlockAchievement")) {
            Games.Achievements.unlock(apiClient, id);
        }
    }

    public void incrementAchievement(Dot activity, String id, int numSteps) {
        if (isConnected("incrementAchievement")) {
            Games.Achievements.increment(apiClient, id, numSteps);
        }
    }

    public void openAllLeaderboardsUI(Dot activity) {
        if (isConnected("openAllLeaderboardsUI")) {
            activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(apiClient), REQUEST_GAMES_UI);
        }
    }

    public void openLeaderboardUI(Dot activity, String id) {
        if (isConnected("openLeaderboardUI")) {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, id), REQUEST_GAMES_UI);
        }
    }

    public void submitScore(String id, int score) {
        if (isConnected("submitScore")) {
            Games.Leaderboards.submitScore(apiClient, id, score);
        }
    }

    /**
     * Guards every games call: when not connected the call is skipped, with a warning logged only
     * when debug logging is on.
     */
    private boolean isConnected(String what) {
        if (!isConnected()) {
            if (Log.isShowDebugLog()) {
                Log.w(TAG, what + ": not signed in");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        finishSignIn(true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are dropped when no signIn is pending, such as after the silent connect from
        // onStartGPG. They are also dropped while the sign-in screen is already up.
        if (signInCallback == null || resolvingSignIn) {
            return;
        }
        if (result.hasResolution()) {
            try {
                resolvingSignIn = true;
                // The screen's result arrives in onActivityResultGPG with REQUEST_SIGN_IN, and the
                // callback stays pending until then.
                result.startResolutionForResult(activity, REQUEST_SIGN_IN);
                return;
            } catch (IntentSender.SendIntentException e) {
                // The screen could not be started, so the sign-in ends as failed below.
                resolvingSignIn = false;
            }
        }
        finishSignIn(false);
    }

    /**
     * The callback is cleared before it is called, so if it calls signIn again, that starts a
     * fresh pending callback instead of being answered false.
     */
    private void finishSignIn(boolean connected) {
        PlatformSuccessCallback callback = signInCallback;
        signInCallback = null;
        if (callback != null) {
            callback.onSuccess(connected);
        }
    }

    public static void onActivityResultGPG(Dot activity, int requestCode, int resultCode, Intent intent) {
        GPGSDKBridge bridge = DotBootController.getGpgsdkBridge();
        if (bridge == null || requestCode != REQUEST_SIGN_IN) {
            return;
        }
        bridge.resolvingSignIn = false;
        if (resultCode == Activity.RESULT_OK) {
            // The player resolved the problem, so connecting again ends in onConnected, which
            // answers the pending callback true.
            bridge.apiClient.connect();
        } else {
            bridge.finishSignIn(false);
        }
    }

    public static void onStartGPG(Dot activity) {
        GPGSDKBridge bridge = DotBootController.getGpgsdkBridge();
        if (bridge != null) {
            bridge.activity = activity;
            bridge.apiClient.connect();
        }
    }

    public static void onStopGPG() {
        GPGSDKBridge bridge = DotBootController.getGpgsdkBridge();
        if (bridge != null) {
            bridge.apiClient.disconnect();
        }
    }
}

package jp.obtarel.dot;

import com.ralnevan.android.utils.apptoappsso.TokenManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreManager;

import java.util.Locale;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * The platform login sequence of the game.
 * <p>
 * tryLogin registers one callback with PlatformProxy's listener and asks the platform for the
 * login state. The platform answers with a completed login (the callback's onSuccess) or opens its
 * login dialog (login required) and reports the result. PlatformProxy keeps the first callback
 * for every later event, so the callback works only on static state: the URL to load once logged
 * in and the JS callback PlatformProxyUtil.LoginCallbackId. A JS callback is answered with
 * {"success":true} or {"success":false}.
 * <p>
 * cancel (Dot.onPause) marks a running attempt as interrupted without touching the platform's own
 * login UI, whose result is still taken; if no result has come by the next start,
 * PlatformProxyUtil.excutePlatformLogin asks for the login state again.
 */
public class DotLoginSession {

    private enum State {
        IDLE, RUNNING, INTERRUPTED
    }

    private static State state = State.IDLE;
    // The URL to load once logged in; "" loads nothing.
    private static String pendingURL = null;

    private static final PlatformSuccessCallback loginCallback = new PlatformSuccessCallback() {
        @Override
        public void onSuccess() {
            onLoginComplete(Dot.getAppController(), pendingURL);
        }

        @Override
        public void onError(PlatformError error) {
            DotCrittercism.Log.w("DotLoginSession", "login error: " + error.getDescription());
            endAttempt();
        }

        @Override
        public void onCancel() {
            DotCrittercism.Log.i("DotLoginSession", "login canceled");
            endAttempt();
        }
    };

    public static void tryLogin(Dot activity, String url) {
        DotCrittercism.enterFunction();
        pendingURL = url;
        if (!PlatformProxy.isInitialized()) {
            // Without the platform SDK no login can happen.
            endAttempt();
            return;
        }
        state = State.RUNNING;
        PlatformProxy.setPlatformProxyListener(activity, loginCallback);
        PlatformProxy.checkLoginStatus();
    }

    /**
     * The player is logged in: marks the session, answers the pending JS callback and loads url
     * when it is not empty.
     */
    public static void onLoginComplete(Dot activity, String url) {
        DotCrittercism.enterFunction();
        state = State.IDLE;
        pendingURL = null;
        PlatformProxyUtil.Logined = true;
        PlatformProxyUtil.loginSuccess = true;
        answerLoginCallback(true);
        DotBootController.loadURL(activity, url);
    }

    public static void tryLogout(Dot activity) {
        DotCrittercism.enterFunction();
        // On success PlatformProxy notifies the logout observer, which calls didLogout.
        PlatformProxy.platformLogout(activity, new PlatformSuccessCallback());
    }

    /**
     * The player logged out: clears the login state and loads the start page without login.
     */
    public static void didLogout(Dot activity) {
        DotCrittercism.enterFunction();
        state = State.IDLE;
        pendingURL = null;
        PlatformProxyUtil.clearLoginFlags();
        DotWebViewClient.UserId = "";
        DotBootController.bootGameWithoutRalnevan(activity);
    }

    public static void cancel() {
        if (state == State.RUNNING) {
            state = State.INTERRUPTED;
        }
    }

    /**
     * Drops the platform's remembered login token, so the next login does not reuse it.
     */
    public static void clearLongLivedSession() {
        TokenManager.removeRememberMeToken(
                new SharedKeyValueStoreManager(Dot.getAppController().getApplicationContext()));
    }

    /**
     * Asks for the login state again when an attempt was interrupted and no result has come.
     */
    static void resumeInterruptedLogin(Dot activity) {
        if (state == State.INTERRUPTED && !PlatformProxyUtil.Logined) {
            tryLogin(activity, pendingURL);
        }
    }

    private static void endAttempt() {
        state = State.IDLE;
        pendingURL = null;
        answerLoginCallback(false);
    }

    private static void answerLoginCallback(boolean success) {
        if (PlatformProxyUtil.LoginCallbackId != 0) {
            PlatformProxyUtil.callCallbackWebView(String.format(Locale.US, "{\"success\":%b}", success),
                    PlatformProxyUtil.LoginCallbackId);
            PlatformProxyUtil.LoginCallbackId = 0;
        }
    }
}

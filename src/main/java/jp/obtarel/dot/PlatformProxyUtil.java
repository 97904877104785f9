package jp.obtarel.dot;

import org.json.JSONObject;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformUser;

/**
 * Login state of the game and the Dot side of PlatformProxy: activity lifecycle forwarding
 * (only once the platform SDK is initialized), user requests from JS and the JS reply channel.
 * <p>
 * Logined and loginSuccess are both set when a login completes and both cleared on logout;
 * PlatformProxy reports a login result only while Logined is false.
 */
public class PlatformProxyUtil {
    public static boolean Logined = false;
    public static boolean loginSuccess = false;
    public static int LoginCallbackId = 0;
    public static boolean EasyLogin = false;
    public static DotWebViewClient mWebViewClient = null;

    /**
     * Queues a reply for the JS callback; same as DotWebViewClient.registerCallback with the
     * arguments in the other order.
     */
    public static void callCallbackWebView(String args, int callbackId) {
        mWebViewClient.registerCallback(callbackId, args);
    }

    public static void clearLoginFlags() {
        Logined = false;
        loginSuccess = false;
        EasyLogin = false;
    }

    /**
     * PlatformProxy.userUpgrade has no function on Android and never calls back, so the page is
     * answered {} (nothing to upgrade) here.
     */
    public static void executeUserUpgrade(Dot activity, int callbackId) {
        PlatformProxy.userUpgrade(activity, new PlatformSuccessCallback());
        callCallbackWebView("{}", callbackId);
    }

    /**
     * Answers {"success":true,"id":"<user id>"} or {"success":false,"reason":"<description>"}.
     */
    public static void peopleGetCurrentUser(Dot activity, final int callbackId) {
        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformUser user) {
                callCallbackWebView("{\"success\":true,\"id\":" + JSONObject.quote(user.getId()) + "}", callbackId);
            }

            @Override
            public void onError(PlatformError error) {
                callCallbackWebView("{\"success\":false,\"reason\":" + JSONObject.quote(error.getDescription()) + "}",
                        callbackId);
            }
        });
    }

    /**
     * onStart: tells the platform and resumes a login that onPause interrupted. A login started by
     * bootGame in the same onStart is still running and is left alone.
     */
    public static void excutePlatformLogin(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.start(activity);
            DotLoginSession.resumeInterruptedLogin(activity);
        }
    }

    public static void pause(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.pause(activity);
        }
    }

    public static void resume(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.resume(activity);
        }
    }

    public static void stop(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.stop(activity);
        }
    }

    /**
     * Called by Dot.onRestart only while logged in: tells the platform and checks the login
     * again. A still valid login is not reported again (Logined is set); an expired one opens the
     * login dialog.
     */
    public static void restart(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.restart(activity);
            PlatformProxy.checkLoginStatus();
        }
    }

    public static void destroy(Dot activity) {
        if (PlatformProxy.isInitialized()) {
            PlatformProxy.destroy(activity);
        }
    }
}

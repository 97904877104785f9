/*
 * Checks each app command that a nativefn: URL sends to Dot. DotHost.command delivers it and
 * returns the javascript replies, and each check then reads the web view, clipboard, preferences,
 * views or activity state it changes. Replies go to callCallback with the callback number given in
 * the command. Exit and finish commands open a confirmation dialog unless doConfirm is false, and
 * press() answers it.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app commands: web view, clipboard, splash, debug log, network, settings, touch, shake, cookies, exit. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAppTest {
    /**
     * Shared with press(), which sends its commands to the same activity.
     */
    private Dot dot;

    @Test
    public void appCommands() {
        dot = DotHost.launch(true);
        WebView web = DotHost.webView(dot);

        DotHost.command(dot, "nativefn:clearMemoryCache{}");
        assertTrue(shadowOf(web).wasClearCacheCalled());
        // Drops the URLs recorded so far, leaving later takeLoaded calls with only what follows.
        DotHost.takeLoaded();
        DotHost.command(dot, "nativefn:forceLoadPath{\"path\":\"/mypage\"}");
        // The path is joined to the game server URL by makeGameServerURL.
        assertEquals(AppConfig.makeGameServerURL("/mypage"), shadowOf(web).getLastLoadedUrl());
        // Clears the flag so that only the redraw command can set it again.
        shadowOf(web).clearWasInvalidated();
        DotHost.command(dot, "nativefn:redrawWebView{}");
        assertTrue(shadowOf(web).wasInvalidated());

        DotHost.command(dot, "nativefn:setPasteboard{\"text\":\"hello\"}");
        ClipboardManager clipboard = (ClipboardManager) dot.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The splash is attached until showGameView removes it.
        assertTrue(dot.gameSplash.getView().getParent() != null);
        DotHost.command(dot, "nativefn:showGameView{}");
        assertEquals(null, dot.gameSplash.getView().getParent());

        DotHost.command(dot, "nativefn:setRemoteDebugLog{}");
        assertTrue(Log.isShowDebugLog());

        // webViewInfo reports progress "0" and callState true to callback 1.
        assertEquals("[callCallback(1, { \"progress\":\"0\",\"callState\":true});]",
                DotHost.command(dot, "nativefn:webViewInfo{\"callback\":1}").toString());
        assertEquals("[callCallback(2, { \"isConnected\":true});]",
                DotHost.command(dot, "nativefn:isNetworkEnable{\"callback\":2}").toString());
        // With the network off, the same query reports isConnected false.
        DotHost.network(false);
        assertEquals("[callCallback(3, { \"isConnected\":false});]",
                DotHost.command(dot, "nativefn:isNetworkEnable{\"callback\":3}").toString());
        DotHost.network(true);

        assertEquals("[callCallback(4, { \"isEnabled\":true});]",
                DotHost.command(dot, "nativefn:getHardwareAccelerationSetting{\"callback\":4}").toString());
        // The setting is saved as currentHardwarePrefKey in the "boot" preferences. The next query
        // reads false back.
        DotHost.command(dot, "nativefn:setHardwareAccelerationSetting{\"isEnabled\":false}");
        assertFalse(dot.getSharedPreferences("boot", Context.MODE_PRIVATE).getBoolean("currentHardwarePrefKey", true));
        assertEquals("[callCallback(5, { \"isEnabled\":false});]",
                DotHost.command(dot, "nativefn:getHardwareAccelerationSetting{\"callback\":5}").toString());

        TranslucentGLSurfaceView gl = PlatformHost.find(dot.getGameViewController().getFrameView(), TranslucentGLSurfaceView.class);
        DotHost.command(dot, "nativefn:setIsEnableTouchEvent{\"isEnable\":false}");
        long now = SystemClock.uptimeMillis();
        // With touch disabled, the GL view does not handle ACTION_DOWN.
        assertFalse(gl.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0)));

        // The javascript that each shake loads while the shake listener is enabled. It calls
        // androidShakeBegan if the page defines it, otherwise onShakeBegan.
        String hook = "javascript:if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidShakeBegan) "
                + "kickmotor.nativefn.androidShakeBegan(); else $.nativefn.onShakeBegan(); }";
        DotHost.command(dot, "nativefn:setShakeListenerIsEnable{\"isEnable\":true}");
        DotHost.shake();
        assertEquals(List.of(hook), DotHost.takeLoaded());
        DotHost.command(dot, "nativefn:setShakeListenerIsEnable{\"isEnable\":false}");
        DotHost.shake();
        // After disabling, a shake loads nothing.
        assertEquals(List.of(), DotHost.takeLoaded());

        CookieManager.getInstance().setCookie(AppConfig.makeGameServerURL(""), "sid=s9");
        DotHost.command(dot, "nativefn:syncPersistentCookie{}");
        // The cookies are copied into the "persistent_cookie" preferences, keyed by the game
        // server's root URL.
        assertTrue(dot.getSharedPreferences("persistent_cookie", Context.MODE_PRIVATE)
                .getString(AppConfig.makeGameServerURL(""), "").contains("sid=s9"));

        // Exit and finish: with confirmation "No" only closes the dialog, "Yes" moves the task back or finishes.
        press("nativefn:exitApplication{\"doConfirm\":true}", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shadowOf(dot).isTaskMovedToBack());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        press("nativefn:exitApplication{\"doConfirm\":true}", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(dot).isTaskMovedToBack());
        press("nativefn:finishApplication{\"doConfirm\":true}", DialogInterface.BUTTON_POSITIVE);
        assertTrue(dot.isFinishing());
        // Resets the flag so the last check shows that finishing without confirmation works on its
        // own.
        shadowOf(dot).resetIsFinishing();
        DotHost.command(dot, "nativefn:finishApplication{\"doConfirm\":false}");
        assertTrue(dot.isFinishing());
    }

    private void press(String command, int button) {
        // Sends the command, clicks the given button of the dialog it opened, then calls
        // settle(100) before the caller checks.
        DotHost.command(dot, command);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        DotHost.settle(100);
    }
}

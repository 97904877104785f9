/*
 * Drives one launched Dot through pause, a resume under the keyguard, stop and restart, back
 * presses, a second non-root instance and finally destroy. After each step it checks what the
 * Ralnevan SDK, the persisted cookies, the Cocos2dx engine, the shake sensor listener, the content
 * proxy and the page see. DotHost.dot is advanced with chained lifecycle calls, so the steps must
 * run in this order. The loaded helper drains the recorded loads, so each check sees only what was
 * loaded since the previous drain.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.sphybrid.AppConfig;

import java.security.Permission;
import java.time.Duration;

import jp.obtarel.cproxy.CProxyManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DotLifecycleTest {
    /**
     * takeLoaded empties the record, so the bare call before the first back press only throws away
     * earlier loads.
     */
    private static String loaded() {
        return DotHost.takeLoaded().toString();
    }

    @Test
    public void lifecycleReachesSdkCookiesEngineAndPageAndDestroyTearsDownAndExits() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Dot dot = DotHost.launch(true);
        // The listener is switched on first so that the pause can show it being unregistered and
        // the resume can show it coming back.
        DotHost.command(dot, "nativefn:setShakeListenerIsEnable{\"isEnable\":true}");
        assertTrue(shadowOf(sensors).hasListener(MotionSensorBridge.getInstance()));

        DotHost.dot.pause();
        assertTrue(Ralnevan.isRootActivityPaused());
        // The pause writes cookies into the persistent_cookie preferences under the game server's
        // base URL; only the client_os=android pair is checked.
        assertTrue(app.getSharedPreferences("persistent_cookie", Context.MODE_PRIVATE)
                .getString(AppConfig.makeGameServerURL(""), "").contains("client_os=android"));
        assertTrue(loaded().contains("androidApplicationBackground()"));
        assertTrue(Cocos2dxHelper.isPaused());
        assertFalse(shadowOf(sensors).hasListener(MotionSensorBridge.getInstance()));

        // Resumed under the lock screen: the page and the shake listener now, the engine once the user is present.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        DotHost.dot.resume();
        assertTrue(loaded().contains("androidApplicationForeground()") && !Ralnevan.isRootActivityPaused());
        assertTrue(shadowOf(sensors).hasListener(MotionSensorBridge.getInstance()));
        assertTrue(Cocos2dxHelper.isPaused());
        // The broadcast is queued on the main looper, and settle(0) lets it run before the
        // engine's paused flag is read again.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        DotHost.settle(0);
        assertFalse(Cocos2dxHelper.isPaused());

        DotHost.dot.pause().stop();
        assertTrue(CProxyManager.isRunning());
        // The proxy outlives stop and is down once 31 seconds pass on the main looper, so its
        // shutdown is delayed by no more than that; restart brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(CProxyManager.isRunning());
        DotHost.dot.restart().resume();
        assertTrue(CProxyManager.isRunning());

        // Back: on a game page the page's hook; on another page (followed from the game page) the WebView's history.
        WebView webView = DotHost.webView(dot);
        loaded();
        dot.onBackPressed();
        assertTrue(loaded().contains("$.nativefn.onBackKey()"));
        // With the start page then about:blank in history, the back press goes back one entry
        // instead of running the page hook, so no load is recorded.
        shadowOf(webView).pushEntryToHistory(AppConfig.getStartPageURL());
        shadowOf(webView).pushEntryToHistory("about:blank");
        dot.onBackPressed();
        assertEquals(AppConfig.getStartPageURL(), webView.getUrl());
        assertEquals("[]", loaded());

        // A second Dot, not the task's root, while this one runs: it finishes at once and tears nothing down.
        ActivityController<Dot> second = Robolectric.buildActivity(Dot.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Not being task root is what makes this instance finish during create; its destroy must
        // leave the flag false and the first Dot's proxy and game view intact.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        second.destroy();
        assertFalse(DotBootController.dualBootProtectionFlag);
        assertTrue(CProxyManager.isRunning() && dot.getGameViewController() != null);

        // destroy: the platform SDK, the content proxy and the views are torn down, then the process ends
        // (the exit is caught here, so the test JVM goes on).
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        String exit = null;
        System.setSecurityManager(exitTrap);
        try {
            DotHost.dot.pause().stop().destroy();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Removing the manager in finally keeps later code able to exit even if destroy throws
            // something else.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        // These run after the caught exit, so the teardown they check happened before System.exit
        // was reached.
        assertNull(dot.getGameViewController());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(CProxyManager.isRunning());
    }
}

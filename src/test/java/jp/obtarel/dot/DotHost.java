package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for Dot under Robolectric: the device, the permissions, the launch, and the page's console. */
public class DotHost {
    /** Drives the Dot launched last through its lifecycle. */
    public static ActivityController<Dot> controller;

    /** Launches Dot as the launcher would, with the two permissions granted or withheld. */
    public static Dot launch(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowRecordingWebView.loaded.clear();
        controller = Robolectric.buildActivity(Dot.class).setup();
        settle(100);
        return controller.get();
    }

    public static WebView webView(Dot dot) {
        return dot.getGameViewController().getWebView();
    }

    /** Hands one line to the game WebView's chrome client, as the page's console.log would. */
    public static void console(Dot dot, String line) {
        shadowOf(webView(dot)).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(line, "commands", 0, ConsoleMessage.MessageLevel.LOG));
    }

    /** Lets the main looper and the renderer's timer run for about the given real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Takes the URLs loaded since the last call. */
    public static List<String> takeLoaded() {
        synchronized (ShadowRecordingWebView.loaded) {
            List<String> taken = new ArrayList<String>(ShadowRecordingWebView.loaded);
            ShadowRecordingWebView.loaded.clear();
            return taken;
        }
    }

    /** Sends one command and gives the callCallback(...) replies the page receives for it. */
    public static List<String> command(Dot dot, String line) {
        takeLoaded();
        console(dot, line);
        settle(300);
        List<String> replies = new ArrayList<String>();
        for (String url : takeLoaded()) {
            int at = url.indexOf("callCallback(");
            while (at >= 0) {
                int end = url.indexOf(");", at);
                replies.add(url.substring(at, end + 2));
                at = url.indexOf("callCallback(", end);
            }
        }
        return replies;
    }
}

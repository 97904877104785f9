package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for Dot under Robolectric: the device, the permissions, the launch, and the page's console. */
public class DotHost {
    /** The running Dot. */
    static ActivityController<Dot> dot;

    /** Launches Dot as the launcher would, with the two permissions granted or withheld. */
    public static Dot launch(boolean grant) {
        return launch(grant, null);
    }

    /** Launches Dot by the given intent (null: the launcher's), as start hands it on. */
    public static Dot launch(boolean grant, Intent intent) {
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
        dot = null;
        Dot launched = start(intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(100);
        return launched;
    }

    /**
     * The system's part for an intent sent to the app: the activity it names or resolves to is started, and an
     * activity it starts in turn (IntentProxyActivity's hand-on) is followed. Dot, singleTask, is created once;
     * later it gets the intent through onNewIntent: paused first if resumed, restarted first if stopped, then
     * resumed. Gives the running Dot.
     */
    public static Dot start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName target = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        if (!Dot.class.getName().equals(target.getClassName())) {
            try {
                Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            return next == null ? (dot == null ? null : dot.get()) : start(next);
        }
        if (dot == null) {
            dot = Robolectric.buildActivity(Dot.class, intent).setup();
        } else {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(dot.get());
            if (stage == Stage.RESUMED) {
                dot.pause();
            } else if (stage == Stage.STOPPED) {
                dot.restart();
            }
            dot.newIntent(intent).resume();
        }
        return dot.get();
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
        return command(dot, line, 0);
    }

    /** The same, for at least the given number of replies (a command that asks a server): waits up to 10 s. */
    public static List<String> command(Dot dot, String line, int expected) {
        takeLoaded();
        console(dot, line);
        long end = System.currentTimeMillis() + 10000;
        List<String> replies = new ArrayList<String>();
        do {
            settle(300);
            collect(replies);
        } while (replies.size() < expected && System.currentTimeMillis() < end);
        return replies;
    }

    private static void collect(List<String> replies) {
        for (String url : takeLoaded()) {
            int at = url.indexOf("callCallback(");
            while (at >= 0) {
                int end = url.indexOf(");", at);
                replies.add(url.substring(at, end + 2));
                at = url.indexOf("callCallback(", end);
            }
        }
    }
}

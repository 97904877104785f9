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
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.twitter.TwitterStandIn;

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

    /** Takes the replies the page received since the last call, waiting up to 10 s for at least n. */
    public static List<String> replies(int n) {
        List<String> replies = replies();
        for (long end = System.currentTimeMillis() + 10000; replies.size() < n && System.currentTimeMillis() < end; ) {
            settle(100);
            collect(replies);
        }
        return replies;
    }

    /** Takes the callCallback(...) replies the page received since the last call. */
    public static List<String> replies() {
        List<String> replies = new ArrayList<String>();
        collect(replies);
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

    /** The next activity the app started, waiting up to 10 s for one. */
    public static Intent nextStarted() {
        for (long end = System.currentTimeMillis() + 10000; ; settle(100)) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
        }
    }

    /**
     * The system hands a VIEW intent for the URL to the app's activity whose filter takes it, as for a link tapped
     * in another app; the intents that activity starts for Dot then reach the running Dot (singleTask: onNewIntent).
     * Gives every intent started meanwhile.
     */
    public static List<Intent> view(String url) throws ReflectiveOperationException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            throw new IllegalArgumentException("no activity of the app takes " + url);
        }
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(Dot.class.getName())) {
                dot.newIntent(next);
            }
        }
        settle(300);
        return started;
    }

    /** The browser opens the URL and follows its redirects; one to a URL that is not http(s) goes on as view(URL). */
    public static List<Intent> browse(String url) throws IOException, ReflectiveOperationException {
        while (url != null && url.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            url = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
        }
        return url == null ? new ArrayList<Intent>() : view(url);
    }

    /**
     * Opens the app's screen that Dot started with the intent, and there the user taps the view showing the text
     * (null: the back key). When that finishes the screen, its result goes back to Dot.
     */
    public static void tap(Intent screen, String text) throws ReflectiveOperationException {
        Activity activity = Robolectric.buildActivity(
                Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
        if (text == null) {
            activity.onBackPressed();
        } else {
            View view = find(activity.getWindow().getDecorView(), text);
            if (view == null) {
                throw new IllegalArgumentException("nothing shows \"" + text + "\" on " + screen);
            }
            view.performClick();
        }
        if (activity.isFinishing()) {
            shadowOf(dot.get()).receiveResult(screen, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        settle(300);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the Twitter stand-in where the app's settings (meta-data twitterOAuthBaseURL) point. */
    public static TwitterStandIn twitter(String screenName) throws IOException {
        Uri base = Uri.parse(MetaDataUtils.getAppMetaData(RuntimeEnvironment.getApplication()).getString("twitterOAuthBaseURL"));
        return new TwitterStandIn(base.getPort(), screenName);
    }
}

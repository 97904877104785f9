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
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.sphybrid.AppConfig;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.twitter.TwitterStandIn;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for Dot under Robolectric: the device (an accelerometer; a media player on which every video plays
 * for 5 s; video surfaces created as they are shown), the permissions, the launch, and the page's console.
 */
public class DotHost {
    /** The running Dot. */
    static ActivityController<Dot> dot;
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<SurfaceView, Boolean>());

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
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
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
            if (Dot.getAppController() != null) {
                createSurfaces(Dot.getAppController().getWindow().getDecorView());
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Settles until the condition holds, for at most 10 s. */
    public static void settleUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(100);
        }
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
        settle(300);
        return replies(expected);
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

    /** The engine's content download as the engine reports it: total bytes (-1 all done, -2/-3 failed), bytes done. */
    public static native void engineDownload(int total, int done);

    /** The device's network connection. */
    public static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Another app on the device: launchable, and opening the URLs of a scheme when one is given (else null). */
    public static void install(String packageName, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        if (scheme != null) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme(scheme);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, view);
        }
    }

    /** A file the engine has in its content cache (a placeholder byte), by its path below the content directory. */
    public static void cache(String path) throws IOException {
        File file = new File(AppConfig.getClientContentDirectoryPath(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {0});
    }

    /** The user shakes the device: the accelerometer, sampling every 50 ms, reports a jolt one way, back, and again. */
    public static void shake() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float x : new float[] {20f, -20f, 20f}) {
            settle(50);
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 0f, 0f}).build());
        }
    }

    /** The page's login to the game server: a token from it, authorized by the platform for the logged-in player. */
    public static void gameLogin() throws Exception {
        String api = AppConfig.getApiEndpoint();
        String token = new JSONObject(get(api + "/token")).getString("token");
        final String[] authorized = new String[1];
        PlatformProxy.authorizeToken(token, new PlatformSuccessCallback() {
            @Override
            public void onSuccess(String token) {
                authorized[0] = token;
            }
        });
        PlatformHost.await(() -> authorized[0] != null);
        HttpURLConnection c = (HttpURLConnection) new URL(api + "/login?token=" + Uri.encode(authorized[0])).openConnection();
        CookieManager.getInstance().setCookie(AppConfig.makeGameServerURL(""), c.getHeaderField("Set-Cookie"));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The platform's transaction confirmation page in the SDK's latest dialog: the user buys or cancels. Gives its id. */
    public static String confirmTransaction(boolean buy) throws Exception {
        WebView view = dialogPage();
        String page = shadowOf(view).getLastLoadedUrl();
        String id = Uri.parse(page).getQueryParameter("transaction_id");
        PlatformHost.navigate(view, PlatformHost.submit(page, "transaction_id=" + Uri.encode(id) + "&action=" + (buy ? "confirm" : "cancel")));
        return id;
    }

    /** The page in the SDK's latest dialog follows a link to a path (with query) on its own server. */
    public static void navigate(String path) throws Exception {
        PlatformHost.navigate(dialogPage(), path);
    }

    // The web view of the dialog shown last, once one shows (at most 10 s).
    private static WebView dialogPage() {
        WebView[] shown = new WebView[1];
        PlatformHost.await(() -> (shown[0] = PlatformHost.dialogWebView()) != null);
        return shown[0];
    }

    // The system creates the surface of each plain SurfaceView (the video's) once it is shown.
    private static void createSurfaces(View view) {
        if (view.getClass() == SurfaceView.class && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
                    shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}

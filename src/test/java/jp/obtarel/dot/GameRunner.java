package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.GcmHost;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and lines
 * "@name argument" where the host or the user acts (see host());
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, notifications, and the
 * platform server stand-in's JSON-RPC calls (it is started first; the SDK finds it through its development config).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private final Set<Integer> seenNotifications = new HashSet<Integer>();
    private PlatformServer server;

    @Test
    public void run() throws Exception {
        server = PlatformHost.start();
        boolean grant = !"withhold".equals(System.getProperty("permissions"));
        Dot dot = DotHost.launch(grant);
        report();
        if (!grant && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            say("press", "the permission dialog's button; the system refuses both permissions");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            DotHost.settle(100);
            int code = shadowOf(dot).getLastRequestedPermission().requestCode;
            String[] asked = shadowOf(dot).getLastRequestedPermission().requestedPermissions;
            int[] results = new int[asked.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            dot.onRequestPermissionsResult(code, asked, results);
            DotHost.settle(100);
            report();
        }
        String file = System.getProperty("commands");
        if (file != null && !file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("@")) {
                    say("host", line);
                    String[] words = line.substring(1).split(" ", 2);
                    host(dot, words[0], words.length > 1 ? words[1] : "");
                } else {
                    say("page", line);
                    DotHost.console(dot, line);
                }
                DotHost.settle(Long.getLong("settle", 500));
                report();
            }
        }
        DotHost.settle(500);
        report();
        server.stop();
    }

    /**
     * The host's or the user's part, from a line "@name argument" of the commands file:
     * "@login USER" this device logs in as USER on the login page (an open login dialog is handed the completion URL); "@push {"message":..,"style":..,"extras":{..}}"
     * RemoteNotification.send to the device's user, then GCM hands the pushes for this app to it; "@pause" and
     * "@resume" the user leaves the game and comes back; "@tap" the user taps the newest notification (Dot is
     * singleTask: the intent reaches it through onNewIntent, then it resumes).
     */
    private void host(Dot dot, String name, String argument) throws Exception {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        switch (name) {
            case "login": // @login <userId>: the user logs in on the platform's login page (PlatformHost.login);
                // an open login dialog sees its page reach the completion URL, else only the server's session changes.
                PlatformHost.follow(PlatformHost.login(argument));
                break;
            case "push": {
                JSONObject p = new JSONObject(argument);
                RemoteNotificationPayload payload = new RemoteNotificationPayload(p.getString("message"));
                payload.setStyle(p.optString("style", "normal"));
                JSONObject extras = p.optJSONObject("extras");
                for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    payload.getExtras().put(key, extras.getString(key));
                }
                final Object[] sent = {null};
                RemoteNotification.send(server.sessionUser(ConfigKeyBuilder.getInstance().getDuid()), payload,
                        new RemoteNotification.OnSendComplete() {
                            public void onSuccess(RemoteNotificationResponse response) {
                                sent[0] = "sent " + response.getId() + " to " + response.getRecipientId();
                            }

                            public void onError(com.ralnevan.android.Error error) {
                                sent[0] = "error " + error.getCode() + " " + error.getDescription();
                            }
                        });
                PlatformHost.await(() -> sent[0] != null);
                report();
                say("push", sent[0] + "; GCM handed on " + GcmHost.deliver(server));
                break;
            }
            case "pause":
                system.callActivityOnPause(dot);
                break;
            case "resume":
                system.callActivityOnResume(dot);
                break;
            case "tap": {
                NotificationManager nm = (NotificationManager) dot.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(nm).getAllNotifications();
                report();
                all.get(all.size() - 1).contentIntent.send();
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                say("activity", intent.toUri(0));
                if (!dot.isPaused()) {
                    system.callActivityOnPause(dot);
                }
                system.callActivityOnNewIntent(dot, intent);
                system.callActivityOnResume(dot);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown host line @" + name);
        }
    }

    private void report() {
        for (String method : server.takeCalls()) {
            say("server", method);
        }
        for (String url : DotHost.takeLoaded()) {
            say(url.startsWith("javascript:") ? (url.contains("callCallback(") ? "reply" : "js") : "load", url);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(dialog)) {
                if (dialog instanceof AlertDialog) {
                    ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                    say("dialog", shadow.getTitle() + " | " + shadow.getMessage());
                } else {
                    say("dialog", dialog.getClass().getName());
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            say("activity", started.toUri(0));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        for (Notification n : all) {
            if (seenNotifications.add(System.identityHashCode(n))) {
                say("notification", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        System.out.flush();
    }

    private static void say(String what, String text) {
        System.out.println("[" + what + "] " + text);
    }
}

package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and lines
 * "@name argument" where the host, the system or the user acts (see host());
 * -Dintent=URI: the game is launched by that intent instead of the launcher's;
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * URI is a URL (a VIEW intent) or an "intent:" URI (Intent.toUri(URI_INTENT_SCHEME)). Alarms go off when due.
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, alarms, notifications,
 * and the platform server stand-in's JSON-RPC calls (it is started first; the SDK finds it through its development config).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private PlatformServer server;
    private Set<String> shownNotifications = new HashSet<String>();
    private String alarms = "[]";

    @Test
    public void run() throws Exception {
        server = PlatformHost.start();
        boolean grant = !"withhold".equals(System.getProperty("permissions"));
        String launch = System.getProperty("intent", "");
        Dot dot = DotHost.launch(grant, launch.isEmpty() ? null : Intent.parseUri(launch, Intent.URI_INTENT_SCHEME));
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
                    dot = host(dot, words[0], words.length > 1 ? words[1] : "");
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
     * "@resume" the user leaves the game and comes back; "@tap [ID]" the user opens notification ID (or the newest);
     * "@intent URI" the system sends that intent (the running Dot, singleTask, gets it through onNewIntent).
     */
    private Dot host(Dot dot, String name, String argument) throws Exception {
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
            case "intent":
                say("system", "intent " + argument);
                return DotHost.start(Intent.parseUri(argument, Intent.URI_INTENT_SCHEME));
            case "tap":
                report();
                return tap(argument.isEmpty() ? -1 : Integer.parseInt(argument));
            default:
                throw new IllegalArgumentException("unknown host line @" + name);
        }
        return dot;
    }

    /** The user opens notification id (-1: the newest): the system sends its content intent. */
    private Dot tap(int id) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        Notification n = id >= 0 ? shadowOf(nm).getNotification(id) : all.isEmpty() ? null : all.get(all.size() - 1);
        if (n == null) {
            return DotHost.dot == null ? null : DotHost.dot.get();
        }
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        say("activity", intent.toUri(0));
        return DotHost.start(intent);
    }

    private void report() {
        for (String method : server.takeCalls()) {
            say("server", method);
        }
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                say("alarm", "goes off: " + shadowOf(alarm.operation).getSavedIntent().getAction());
                shadowOf(am).fireAlarm(alarm);
                DotHost.settle(100);
            }
        }
        List<String> set = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            set.add(alarm.triggerAtTime + " " + shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        if (!set.toString().equals(alarms)) {
            alarms = set.toString();
            say("alarms", alarms);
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
        Set<String> shown = new HashSet<String>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String line = "id " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown.add(line);
            if (!shownNotifications.contains(line)) {
                say("notification", line);
            }
        }
        for (String line : shownNotifications) {
            if (!shown.contains(line)) {
                say("notification", "removed " + line);
            }
        }
        shownNotifications = shown;
        System.out.flush();
    }

    private static void say(String what, String text) {
        System.out.println("[" + what + "] " + text);
    }
}

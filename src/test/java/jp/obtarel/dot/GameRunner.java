package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and the host's
 * lines "@intent URI" (the system sends that intent to the app) and "@tap ID" (the user opens notification ID);
 * -Dintent=URI: the game is launched by that intent instead of the launcher's;
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * URI is a URL (a VIEW intent) or an "intent:" URI (Intent.toUri(URI_INTENT_SCHEME)). Alarms go off when due.
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, alarms, notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private Set<String> shownNotifications = new HashSet<String>();
    private String alarms = "[]";

    @Test
    public void run() throws Exception {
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
                if (line.startsWith("@intent ")) {
                    say("system", line.substring(1));
                    dot = DotHost.start(Intent.parseUri(line.substring(8).trim(), Intent.URI_INTENT_SCHEME));
                } else if (line.startsWith("@tap ")) {
                    say("user", line.substring(1));
                    tap(Integer.parseInt(line.substring(5).trim()));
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
    }

    /** The user opens notification id: the system sends its content intent. */
    private void tap(int id) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        if (n != null) {
            DotHost.start(shadowOf(n.contentIntent).getSavedIntent());
        }
    }

    private void report() {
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

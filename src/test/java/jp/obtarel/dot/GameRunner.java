package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralnevan.android.PlatformHost;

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

    /** The host's or the user's part, from a line "@name argument" of the commands file. */
    private void host(Dot dot, String name, String argument) throws Exception {
        switch (name) {
            case "login": // the user logs in on the platform's login page as the user id given
                String next = PlatformHost.login(argument);
                if (PlatformHost.dialogWebView() != null) {
                    PlatformHost.navigate(PlatformHost.dialogWebView(), next);
                }
                break;
            case "navigate": // the page in the dialog shown goes to the URL (a path: on the platform's web base)
                PlatformHost.navigate(PlatformHost.dialogWebView(), argument);
                break;
            case "press": // the user presses the alert dialog's button: positive, negative or neutral
                int which = Arrays.asList("neutral", "negative", "positive").indexOf(argument) - 3;
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
                break;
            case "cancel": // the user closes the dialog shown last (back key)
                ShadowDialog.getLatestDialog().cancel();
                break;
            case "cookie": // the page sets a cookie of the game server: name=value
                String[] cookie = argument.split("=", 2);
                PersistentCookie.setCookie(cookie[0], cookie[1]);
                break;
            case "restart": // the app goes to the background and comes back
                DotHost.controller.pause().stop().restart().start().resume();
                break;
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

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
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.echo.EchoServer;
import standin.twitter.TwitterStandIn;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and the user's and the
 * system's lines: "@intent URL" (the system sends a VIEW intent for the URL to the app's activity that takes it),
 * "@browser [URL]" (the browser opens the URL, by default the last http(s) page the app opened, and follows its
 * redirects; one to an app's URL goes on as @intent), "@press positive|negative|neutral|cancel" (the latest dialog),
 * "@click TEXT" and "@back" (on the app's screen last started: tap the view showing TEXT, or the back key; the
 * screen's result goes back to Dot);
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * Starts the stand-ins: Twitter (account "dot_player", where the app's settings point) and a WebSocket echo server
 * (ws://localhost:PORT/, -DechoPort, 18092 by default).
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, notifications, and what
 * the stand-ins recorded (analytics hits, F.O.X calls, games records, tweets).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private final Set<Integer> seenNotifications = new HashSet<Integer>();
    private final Map<String, Integer> seenRecords = new HashMap<String, Integer>();
    private final Map<String, Object> seenGames = new HashMap<String, Object>();
    private TwitterStandIn twitter;
    private String lastBrowserUrl;
    private Intent lastScreen;

    @Test
    public void run() throws Exception {
        twitter = DotHost.twitter("dot_player");
        EchoServer echo = EchoServer.listen(Integer.getInteger("echoPort", 18092));
        try {
            play();
        } finally {
            twitter.stop();
            echo.stop();
        }
    }

    private void play() throws Exception {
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
                String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
                if (line.startsWith("@intent ")) {
                    say("system", line.substring(1));
                    started(DotHost.view(arg));
                } else if (line.startsWith("@browser")) {
                    say("user", "@browser " + (arg.isEmpty() ? lastBrowserUrl : arg));
                    started(DotHost.browse(arg.isEmpty() ? lastBrowserUrl : arg));
                } else if (line.startsWith("@press ")) {
                    say("user", line.substring(1));
                    press((Dialog) ShadowDialog.getLatestDialog(), arg);
                } else if (line.startsWith("@click ") || line.startsWith("@back")) {
                    say("user", line.substring(1) + " on " + lastScreen.getComponent().getShortClassName());
                    DotHost.tap(lastScreen, line.startsWith("@back") ? null : arg);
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

    private void report() {
        for (String url : DotHost.takeLoaded()) {
            say(url.startsWith("javascript:") ? (url.contains("callCallback(") ? "reply" : "js") : "load", url);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(dialog)) {
                if (dialog instanceof AlertDialog) {
                    ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                    CharSequence message = shadow.getView() instanceof TextView
                            ? ((TextView) shadow.getView()).getText() : shadow.getMessage();
                    say("dialog", shadow.getTitle() + " | " + message);
                } else {
                    say("dialog", dialog.getClass().getName());
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        started(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        for (Notification n : all) {
            if (seenNotifications.add(System.identityHashCode(n))) {
                say("notification", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<String> hits = new ArrayList<String>();
        for (Map<String, String> hit : EasyTracker.getInstance(app).getHits()) {
            Map<String, String> sorted = new TreeMap<String, String>(hit);
            sorted.remove(Fields.CLIENT_ID);
            hits.add(sorted.toString());
        }
        recorded("analytics", hits);
        recorded("twitter", twitter.statuses());
        List<String> fox = new ArrayList<String>();
        try {
            JSONArray records = new JSONArray(app.getSharedPreferences("jp.appAdForce.android", 0).getString("records", "[]"));
            for (int i = 0; i < records.length(); i++) {
                fox.add(records.get(i).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        recorded("fox", fox);
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(app.getSharedPreferences("gms_games_standin", 0).getAll()).entrySet()) {
            if (!e.getValue().equals(seenGames.put(e.getKey(), e.getValue()))) {
                say("games", e.getKey() + "=" + e.getValue());
            }
        }
        System.out.flush();
    }

    /** Prints the activities started, and keeps the last browser page and the last screen of the app. */
    private void started(List<Intent> intents) {
        for (Intent intent : intents) {
            say("activity", intent.toUri(0));
            String scheme = intent.getData() != null ? intent.getData().getScheme() : null;
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && ("http".equals(scheme) || "https".equals(scheme))) {
                lastBrowserUrl = intent.getDataString();
            } else if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(Dot.class.getName())) {
                lastScreen = intent;
            }
        }
    }

    /** Prints the records of a stand-in not printed yet. */
    private void recorded(String what, List<String> records) {
        for (int i = seenRecords.getOrDefault(what, 0); i < records.size(); i++) {
            say(what, records.get(i));
        }
        seenRecords.put(what, records.size());
    }

    private static void press(Dialog dialog, String button) {
        if (button.equals("cancel")) {
            dialog.cancel();
        } else {
            ((AlertDialog) dialog).getButton(button.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : button.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
        }
    }

    private static void say(String what, String text) {
        System.out.println("[" + what + "] " + text);
    }
}

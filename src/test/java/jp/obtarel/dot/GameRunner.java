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
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;

import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.GcmHost;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.sphybrid.AppConfig;

import org.json.JSONObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.echo.EchoServer;
import standin.game.GameServer;
import standin.platform.PlatformServer;
import standin.twitter.TwitterStandIn;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and lines
 * "@name argument" where the host, the system or the user acts (see host());
 * -Dintent=URI: the game is launched by that intent instead of the launcher's;
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * URI is a URL (a VIEW intent) or an "intent:" URI (Intent.toUri(URI_INTENT_SCHEME)). Alarms go off when due.
 * Starts the stand-ins: the platform server, Twitter (account "dot_player", where the app's settings point) and a
 * WebSocket echo server (ws://localhost:PORT/, -DechoPort, 18092 by default).
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, alarms, notifications,
 * and the platform server stand-in's JSON-RPC calls (it is started first; the SDK finds it through its development config),
 * the game server stand-in's requests (started on AppConfig's port and apiPath once the game has read them),
 * and what the stand-ins recorded (analytics hits, F.O.X calls, games records, tweets).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private PlatformServer server;
    private Set<String> shownNotifications = new HashSet<String>();
    private String alarms = "[]";
    private final Map<String, Integer> seenRecords = new HashMap<String, Integer>();
    private final Map<String, Object> seenGames = new HashMap<String, Object>();
    private TwitterStandIn twitter;
    private String lastBrowserUrl;
    private Intent lastScreen;
    private GameServer game;
    private boolean movedBack;
    private boolean finishing;

    @Test
    public void run() throws Exception {
        server = PlatformHost.start();
        twitter = DotHost.twitter("dot_player");
        EchoServer echo = EchoServer.listen(Integer.getInteger("echoPort", 18092));
        try {
            play();
        } finally {
            twitter.stop();
            echo.stop();
            server.stop();
            if (game != null) {
                game.stop();
            }
        }
    }

    private void play() throws Exception {
        boolean grant = !"withhold".equals(System.getProperty("permissions"));
        String launch = System.getProperty("intent", "");
        Dot dot = DotHost.launch(grant, launch.isEmpty() ? null : Intent.parseUri(launch, Intent.URI_INTENT_SCHEME));
        game = new GameServer(server);
        URI api = URI.create(AppConfig.getApiEndpoint());
        try {
            game.start(api.getPort(), api.getPath());
        } catch (BindException e) {
            say("game", "server not started: port " + api.getPort() + " in use");
            game = null;
        }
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
        if (dot.getGameViewController() == null) {
            say("game", "did not start: no game page takes the commands");
            return;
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
    }

    /**
     * The host's or the user's part, from a line "@name argument" of the commands file:
     * "@login USER" this device logs in as USER on the login page (an open login dialog is handed the completion URL); "@push {"message":..,"style":..,"extras":{..}}"
     * RemoteNotification.send to the device's user, then GCM hands the pushes for this app to it; "@pause" and
     * "@resume" the user leaves the game and comes back; "@tap [ID]" the user opens notification ID (or the newest);
     * "@intent URI" the system sends that intent (the running Dot, singleTask, gets it through onNewIntent);
     * "@browser [URL]", "@press BUTTON", "@click TEXT", "@back" and the others as their cases say.
     */
    private Dot host(Dot dot, String name, String argument) throws Exception {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        String[] args = argument.split(" ");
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
            case "browser": // @browser [URL]: the browser opens the URL (by default the last page the app opened)
                started(DotHost.browse(argument.isEmpty() ? lastBrowserUrl : argument));
                break;
            case "press": // @press positive|negative|neutral|cancel: a button of the latest dialog
                press(ShadowDialog.getLatestDialog(), argument);
                break;
            case "click": // @click TEXT, @back: on the app's screen last started; its result goes back to Dot
            case "back":
                DotHost.tap(lastScreen, name.equals("back") ? null : argument);
                break;
            case "intent":
                say("system", "intent " + argument);
                return DotHost.start(Intent.parseUri(argument, Intent.URI_INTENT_SCHEME));
            case "tap":
                report();
                return tap(argument.isEmpty() ? -1 : Integer.parseInt(argument));
            case "coins": // USER N: the user's coin balance on the platform
                server.setBalance(args[0], Integer.parseInt(args[1]));
                break;
            case "ad": // FRAME_n TITLE CLICK_URL: an ad in a frame of the platform's ad server
                server.addAd(args[0], args[1], "", "", args[2]);
                break;
            case "gamelogin": // the page logs in to the game server as the platform's logged-in player
                DotHost.gameLogin();
                break;
            case "confirm": // buy|cancel: the user's button on the platform's transaction confirmation page
                DotHost.confirmTransaction(argument.equals("buy"));
                break;
            case "navigate": // PATH: the page in the SDK's latest dialog follows a link to PATH on its server
                DotHost.navigate(argument);
                break;
            case "install": // PACKAGE [SCHEME]: another app on the device, opening the URLs of SCHEME
                DotHost.install(args[0], args.length > 1 ? args[1] : null);
                break;
            case "network": // on|off: the device's network connection
                DotHost.network(argument.equals("on"));
                break;
            case "download": // TOTAL DONE: the engine's content download (TOTAL -1 done, -2/-3 failed)
                DotHost.engineDownload(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                break;
            case "cache": // PATH: a file the engine has in its content cache (a placeholder)
                DotHost.cache(argument);
                break;
            case "shake": // the user shakes the device
                DotHost.shake();
                break;
            case "cancel": // the user closes the dialog shown last (back key)
                ShadowDialog.getLatestDialog().cancel();
                break;
            case "cookie": // name=value: the page sets a cookie of the game server
                String[] cookie = argument.split("=", 2);
                PersistentCookie.setCookie(cookie[0], cookie[1]);
                break;
            case "restart": // the app goes to the background and comes back
                DotHost.dot.pause().stop().restart().start().resume();
                break;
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

    private void report() throws JSONException {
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
        for (String request : game == null ? List.<String>of() : game.takeRequests()) {
            say("game", request);
        }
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
        Dot dot = Dot.getAppController();
        if (dot != null && !movedBack && (movedBack = shadowOf(dot).isTaskMovedToBack())) {
            say("activity", "Dot's task moved to the back");
        }
        if (dot != null && !finishing && (finishing = dot.isFinishing())) {
            say("activity", "Dot finishing");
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
        List<String> hits = new ArrayList<String>();
        for (Map<String, String> hit : EasyTracker.getInstance(app).getHits()) {
            Map<String, String> sorted = new TreeMap<String, String>(hit);
            sorted.remove(Fields.CLIENT_ID);
            hits.add(sorted.toString());
        }
        recorded("analytics", hits);
        recorded("twitter", twitter.statuses());
        List<String> fox = new ArrayList<String>();
        JSONArray records = new JSONArray(app.getSharedPreferences("jp.appAdForce.android", Context.MODE_PRIVATE).getString("records", "[]"));
        for (int i = 0; i < records.length(); i++) {
            fox.add(records.get(i).toString());
        }
        recorded("fox", fox);
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(app.getSharedPreferences("gms_games_standin", Context.MODE_PRIVATE).getAll()).entrySet()) {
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

package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.game.GameServer;
import standin.platform.PlatformServer;

/**
 * Starts the game the way the launcher would, with Robolectric as the host (README: "Start the game").
 * -Dcommands=FILE: lines "nativefn:name{json}" handed to the game page's console one by one, and lines
 * "@name argument" where the host or the user acts (see host());
 * -Dpermissions=withhold: the two permissions are refused ("don't ask again").
 * Prints what the app did: dialogs, pages and replies the WebView loads, activities started, notifications, and the
 * platform server stand-in's JSON-RPC calls (it is started first; the SDK finds it through its development config)
 * and the game server stand-in's requests (started on AppConfig's port and apiPath once the game has read them).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private final Set<Integer> seenNotifications = new HashSet<Integer>();
    private PlatformServer server;
    private GameServer game;
    private Intent lastStarted;
    private Activity top;
    private boolean movedBack;
    private boolean finishing;

    @Test
    public void run() throws Exception {
        server = PlatformHost.start();
        boolean grant = !"withhold".equals(System.getProperty("permissions"));
        Dot dot = DotHost.launch(grant);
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
        if (game != null) {
            game.stop();
        }
    }

    /** The host's or the user's part, from a line "@name argument" of the commands file. */
    private void host(Dot dot, String name, String argument) throws Exception {
        String[] args = argument.split(" ");
        switch (name) {
            case "login": // USER: the user logs in on the platform's login page
                PlatformHost.login(argument);
                break;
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
            case "press": // positive|negative: the user presses a button of the latest alert dialog
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(argument.equals("positive")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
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
            case "start": // the system starts the activity last asked for
                top = Robolectric.buildActivity(Class.forName(lastStarted.getComponent().getClassName())
                        .asSubclass(Activity.class), lastStarted).setup().get();
                break;
            case "back": // the user presses back in that activity
                top.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown host line @" + name);
        }
    }

    private void report() {
        for (String method : server.takeCalls()) {
            say("server", method);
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
                    say("dialog", shadow.getTitle() + " | " + shadow.getMessage());
                } else {
                    say("dialog", dialog.getClass().getName());
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            lastStarted = started;
            say("activity", started.toUri(0));
        }
        Dot dot = Dot.getAppController();
        if (dot != null && !movedBack && (movedBack = shadowOf(dot).isTaskMovedToBack())) {
            say("activity", "Dot's task moved to the back");
        }
        if (dot != null && !finishing && (finishing = dot.isFinishing())) {
            say("activity", "Dot finishing");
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

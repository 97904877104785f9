package jp.obtarel.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

/**
 * The app's own usage tracking, fed by the activity lifecycle. It keeps in the preferences
 * "platform_tracking":
 * - link_launches, last_launch_url: launches from a link (a VIEW intent) and the last such URL;
 * - sessions, last_session_ms: a session runs from the first resume until the activity is stopped
 *   (or destroyed without a stop); returns counts the restarts from the background;
 * - foreground_ms: the total time between resume and pause.
 * It needs neither AppConfig nor the platform SDK, so it may run first in onCreate.
 */
public class PlatformTrackingReceiver {

    private static final String PREFS = "platform_tracking";

    private static long sessionStart = 0;
    private static long resumedAt = 0;

    private static SharedPreferences prefs(Activity activity) {
        return activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void onCreate(Activity activity) {
        Intent intent = activity.getIntent();
        Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (uri != null) {
            SharedPreferences p = prefs(activity);
            p.edit().putInt("link_launches", p.getInt("link_launches", 0) + 1)
                    .putString("last_launch_url", uri.toString()).apply();
        }
    }

    public static synchronized void onResume(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        if (sessionStart == 0) {
            sessionStart = now;
            SharedPreferences p = prefs(activity);
            p.edit().putInt("sessions", p.getInt("sessions", 0) + 1).apply();
        }
        resumedAt = now;
    }

    public static synchronized void onPause(Activity activity) {
        if (resumedAt != 0) {
            SharedPreferences p = prefs(activity);
            long shown = SystemClock.elapsedRealtime() - resumedAt;
            p.edit().putLong("foreground_ms", p.getLong("foreground_ms", 0) + shown).apply();
            resumedAt = 0;
        }
    }

    public static synchronized void onStop(Activity activity) {
        endSession(activity);
    }

    public static synchronized void onRestart(Activity activity) {
        SharedPreferences p = prefs(activity);
        p.edit().putInt("returns", p.getInt("returns", 0) + 1).apply();
    }

    public static synchronized void onDestroy(Activity activity) {
        onPause(activity);
        endSession(activity);
    }

    private static void endSession(Activity activity) {
        if (sessionStart != 0) {
            long length = SystemClock.elapsedRealtime() - sessionStart;
            prefs(activity).edit().putLong("last_session_ms", length).apply();
            sessionStart = 0;
        }
    }
}

package jp.obtarel.dot;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Analytics for the game: events and screen views from the page, and the activity's start and stop.
 * The tracker is used only when a tracking id is configured (string resource "ga_trackingId").
 * Thread-safe: screen names also come from a background thread (DotWebViewClient.onPageFinished).
 */
public class GASDKBridge {

    private static EasyTracker tracker = null;

    public static synchronized void initializeGa(Dot activity) {
        EasyTracker easyTracker = EasyTracker.getInstance(activity);
        if (easyTracker.get(Fields.TRACKING_ID) != null) {
            tracker = easyTracker;
        }
    }

    public static synchronized boolean canUseGaTracker() {
        return tracker != null;
    }

    public static synchronized void activityStart(Dot activity) {
        if (tracker != null) {
            tracker.activityStart(activity);
        }
    }

    public static synchronized void activityStop(Dot activity) {
        if (tracker != null) {
            tracker.activityStop(activity);
        }
    }

    public static synchronized void sendCreateEvent(String category, String action, String label, long value) {
        if (tracker != null) {
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    public static synchronized void sendScreenName(String screenName) {
        if (tracker != null) {
            tracker.set(Fields.SCREEN_NAME, screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    /** rate: percent of clients whose hits are kept. */
    public static synchronized void setSampleRate(float rate) {
        if (tracker != null) {
            tracker.set(Fields.SAMPLE_RATE, Float.toString(rate));
        }
    }
}

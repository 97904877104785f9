/*
 * Stand-in for the F.O.X SDK's AnalyticsManager (the SDK is not available here): sessions and
 * events are recorded (see Records).
 */
package jp.appAdForce.android;

import android.content.Context;

public class AnalyticsManager {

    public static void sendStartSession(Context context) {
        Records.add(context, "sendStartSession");
    }

    public static void sendEvent(Context context, String eventName, String action, String label, int value) {
        Records.add(context, "sendEvent", "eventName", eventName, "action", action, "label", label, "value", value);
    }
}

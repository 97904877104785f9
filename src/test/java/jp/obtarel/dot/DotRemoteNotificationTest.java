/*
 * Sends push messages through GcmHost while Dot is resumed and then paused, with PlatformHost
 * started first. Only the paused message is posted as a notification. Its content intent is sent,
 * the started intent is delivered to the same Dot through Instrumentation, and the notification
 * log then reports the tap with status background and that message's extras.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnevan.android.GcmHost;
import com.ralnevan.android.PlatformHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push while the game runs goes to its listener: shown only while Dot is paused, then logged for the page. */
@RunWith(RobolectricTestRunner.class)
public class DotRemoteNotificationTest {
    @Test
    public void pushIsShownOnlyWhilePausedAndTheTapIsLoggedAsBackground() throws Exception {
        PlatformHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Dot dot = DotHost.launch(true);
        // While Dot is resumed the message goes to the game's listener, so no notification is
        // posted.
        GcmHost.message(new JSONObject().put("message", "While playing").put("extras", "{\"gift\":\"1\"}"));
        assertTrue(notifications(app).isEmpty());

        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Calling only onPause through Instrumentation keeps this Dot instance while making it
        // count as paused.
        system.callActivityOnPause(dot);
        GcmHost.message(new JSONObject().put("message", "While away").put("extras", "{\"gift\":\"2\"}"));
        List<Notification> shown = notifications(app);
        // Exactly one notification: the message sent while resumed left none behind.
        assertEquals(1, shown.size());
        assertEquals("While away", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(app).clearNextStartedActivities();
        // Sending the content intent records the started activity on the shadow application, where
        // it is picked up and handed to the running Dot.
        shown.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        system.callActivityOnNewIntent(dot, tap); // Dot is singleTask
        system.callActivityOnResume(dot);
        assertEquals("[callCallback(5, {\"status\":\"background\", \"extras\":{\"gift\":\"2\"}});]",
                DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":5}").toString());
    }

    /**
     * Every notification the shadow notification manager holds, in the order posted.
     */
    private static List<Notification> notifications(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}

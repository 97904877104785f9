/*
 * Schedules local notifications through the page's callLocalNotification command, fires each alarm
 * with Robolectric's alarm shadow so the notification gets posted, then opens notifications by
 * starting their saved content intents. The dot field must hold the launched Dot before call or
 * goOff runs, and the alarm and notification shadows come from the same application throughout.
 * Ids 7, 8 and 9 differ only in their removal flags, so the taps show which flag removes what.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Trigger time in seconds, as the command takes it; the alarm is expected at TIME * 1000
     * milliseconds.
     */
    private static final long TIME = 4102444800L;

    private Dot dot;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void call(int id, boolean removeThis, boolean removeAll) {
        // The id doubles as the badge number and the ticker suffix, so notification 7 must carry
        // number 7; removeThis and removeAll become isRemoveNotify and isRemoveAllNotify.
        DotHost.command(dot, "nativefn:callLocalNotification{\"id\":" + id + ",\"time\":" + TIME + ",\"text\":\"ticker " + id
                + "\",\"title\":\"Dot\",\"message\":\"m\",\"badgeNumber\":" + id + ",\"isRemoveNotify\":" + removeThis
                + ",\"isRemoveAllNotify\":" + removeAll + "}");
    }

    /** The alarm goes off: its broadcast reaches LocalNotificationReceiver. */
    private void goOff() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(TIME * 1000, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        DotHost.settle(0);
    }

    private void tap(int id) {
        DotHost.start(shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent());
    }

    @Test
    public void alarmPostsTheNotificationAndOpeningItRemovesItOrAllAndCancelStopsTheAlarm() {
        dot = DotHost.launch(true);
        call(7, true, false);
        goOff();
        call(8, false, true);
        goOff();
        call(9, false, false);
        goOff();
        Notification seven = notifications.getNotification(7);
        assertEquals("Dot", seven.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(7, seven.number);
        assertEquals(3, notifications.size());

        // Notification 9 has neither flag, so opening it leaves all three in place.
        tap(9);
        assertEquals(3, notifications.size());
        tap(7);
        assertNull(notifications.getNotification(7));
        assertEquals(2, notifications.size());
        tap(8);
        assertEquals(0, notifications.size());
        assertTrue(dot == DotHost.dot.get() && !dot.isFinishing());

        // A fresh call schedules exactly one alarm, and cancelLocalNotification with the same id
        // removes it.
        call(10, false, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        DotHost.command(dot, "nativefn:cancelLocalNotification{\"id\":10}");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}

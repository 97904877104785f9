package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** The commands that reach other apps (URLs, launches, share, browser, launch logs) and the local notifications. */
@RunWith(RobolectricTestRunner.class)
public class BridgeOutsideAppsTest {
    private Dot dot;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void outsideAppsAndLocalNotifications() {
        dot = DotHost.launch(true);
        app.clearNextStartedActivities();

        assertEquals("[callCallback(1, {canOpen:false});]", reply("canOpenExternalURL{\"url\":\"http://example.com/\",\"callback\":1}"));
        DotHost.install("com.example.browser", "http");
        assertEquals("[callCallback(2, {canOpen:true});]", reply("canOpenExternalURL{\"url\":\"http://example.com/\",\"callback\":2}"));
        assertEquals("http://example.com/", started("openExternalURL{\"url\":\"http://example.com/\"}").getDataString());
        Intent scheme = started("openURLScheme{\"url\":\"otherapp://open?x=1\"}");
        assertEquals(Intent.ACTION_VIEW + " otherapp://open?x=1 " + Intent.FLAG_ACTIVITY_NEW_TASK,
                scheme.getAction() + " " + scheme.getDataString() + " " + scheme.getFlags());

        // A missing package only logs; an installed one is launched with the params as extras.
        assertNull(started("launchExternalApplication{\"packageName\":\"com.example.missing\",\"params\":\"{\\\"a\\\":\\\"1\\\"}\"}"));
        Intent launched = started("launchExternalApplication{\"packageName\":\"com.example.browser\",\"params\":\"{\\\"a\\\":\\\"1\\\"}\"}");
        assertEquals("com.example.browser 1", launched.getComponent().getPackageName() + " " + launched.getStringExtra("a"));

        Intent share = started("intentShare{\"text\":\"share me\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain share me null", share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT) + " " + share.getPackage());
        share = started("intentShare{\"text\":\"share me\",\"packageName\":\"com.example.sns\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.sns", share.getPackage());

        Intent browser = started("openInternalWebBrowser{\"url\":\"http://localhost:18080/help\"}");
        assertEquals(WebBrowser.class.getName() + " http://localhost:18080/help",
                browser.getComponent().getClassName() + " " + browser.getStringExtra("requiredURL"));

        // Launch logs: null until the app is launched from a notification or a URL; a notification's is read once.
        assertEquals("[callCallback(3, null);]", reply("getRemoteNotificationLog{\"callback\":3}"));
        dot.onNewIntent(new Intent(dot, Dot.class).putExtra("extras", "{\"id\":7}"));
        assertEquals("[callCallback(4, {\"status\":\"notrunning\", \"extras\":{\"id\":7}});]",
                reply("getRemoteNotificationLog{\"callback\":4}"));
        assertEquals("[callCallback(5, null);]", reply("getRemoteNotificationLog{\"callback\":5}"));
        assertEquals("[callCallback(6, null);]", reply("getUrlSchemeLog{\"callback\":6}"));
        Robolectric.buildActivity(IntentProxyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obtareldot://open?item=5")))
                .setup();
        dot.onNewIntent(app.getNextStartedActivity());
        assertEquals("[callCallback(7, {\"query\":{\"item\":\"5\"}});]", reply("getUrlSchemeLog{\"callback\":7}"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) dot.getSystemService(Context.ALARM_SERVICE));
        reply("callLocalNotification{\"text\":\"Ticker\",\"title\":\"Title\",\"message\":\"Msg\",\"badgeNumber\":\"1\","
                + "\"id\":\"3\",\"time\":\"2000000000\",\"isRemoveNotify\":\"true\",\"isRemoveAllNotify\":\"false\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("2000000000000 " + LocalNotificationReceiver.class.getName() + " Ticker",
                alarm.triggerAtTime + " " + fired.getComponent().getClassName() + " " + fired.getStringExtra("tickerText"));
        reply("cancelLocalNotification{\"id\":\"3\"}");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private String reply(String command) {
        return DotHost.command(dot, "nativefn:" + command).toString();
    }

    private Intent started(String command) {
        DotHost.command(dot, "nativefn:" + command);
        return app.getNextStartedActivity();
    }
}

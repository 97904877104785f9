package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.gcm.MessageListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotPushLaunchTest {
    private static final String REPLY = "[callCallback(%d, {\"status\":\"%s\", \"extras\":{\"gift\":\"%s\"}});]";

    @Test
    public void aPushTapLaunchOrReturnIsKeptForTheRemoteNotificationLog() {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("message", "A gift for you").putExtra("extras", "{\"gift\":\"3\"}");
        Dot dot = DotHost.launch(true, tap);
        assertEquals(String.format(REPLY, 1, "notrunning", 3), DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":1}").toString());
        assertEquals("[callCallback(2, null);]", DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":2}").toString());

        // In the background, a push arrives: shown in the status bar; the user opens it.
        DotHost.dot.pause().stop();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MessageListenerService.class)
                .putExtra("from", "123").putExtra("message", "Another gift").putExtra("extras", "{\"gift\":\"4\"}");
        Robolectric.buildService(MessageListenerService.class, push).create().startCommand(0, 1);
        DotHost.settle(500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        DotHost.start(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(String.format(REPLY, 3, "background", 4), DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":3}").toString());
    }
}

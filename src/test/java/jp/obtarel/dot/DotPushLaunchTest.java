/*
 * Launches Dot with a push's message and extras on the launch intent. The remote notification log
 * must report it once, as status notrunning with the extras parsed into JSON.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotPushLaunchTest {
    @Test
    public void aPushTapLaunchIsKeptForTheRemoteNotificationLogOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("message", "A gift for you").putExtra("extras", "{\"gift\":\"3\"}");
        Dot dot = DotHost.launch(true, tap);
        assertEquals("[callCallback(1, {\"status\":\"notrunning\", \"extras\":{\"gift\":\"3\"}});]",
                DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":1}").toString());
        // The first read empties the log, so the second request's callback 2 receives null.
        assertEquals("[callCallback(2, null);]", DotHost.command(dot, "nativefn:getRemoteNotificationLog{\"callback\":2}").toString());
    }
}

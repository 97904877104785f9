/*
 * Checks the nativefn commands that reach other apps. Replies are read through DotHost.command,
 * and the intents Dot starts are read from Robolectric's queue of started activities.
 * DotHost.install registers a launchable package with an http VIEW filter, which turns
 * canOpenExternalURL from false to true.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The commands that reach other apps (URLs, launches, share); the URL launch log before any URL launch. */
@RunWith(RobolectricTestRunner.class)
public class BridgeOutsideAppsTest {
    private Dot dot;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void outsideApps() {
        dot = DotHost.launch(true);
        // Empties the queue so that each started() call sees only the intent of its own command.
        app.clearNextStartedActivities();

        assertEquals("[callCallback(1, {canOpen:false});]", reply("canOpenExternalURL{\"url\":\"http://example.com/\",\"callback\":1}"));
        // Adds a package with a launcher activity and a VIEW filter for the http scheme.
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

        // The started intent wraps the share intent in EXTRA_INTENT; with no packageName, the
        // inner intent names no package.
        Intent share = started("intentShare{\"text\":\"share me\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain share me null", share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT) + " " + share.getPackage());
        share = started("intentShare{\"text\":\"share me\",\"packageName\":\"com.example.sns\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.sns", share.getPackage());

        // With no URL launch logged yet, the callback gets null.
        assertEquals("[callCallback(3, null);]", reply("getUrlSchemeLog{\"callback\":3}")); // no URL launch yet

        // checkActivities(true) makes a start fail when no activity resolves, and no installed app
        // handles the nosuch scheme.
        app.checkActivities(true); // no app takes the URL: nothing opens
        assertNull(started("openExternalURL{\"url\":\"nosuch://x\"}"));
    }

    private String reply(String command) {
        return DotHost.command(dot, "nativefn:" + command).toString();
    }

    /**
     * Gives null when the command started nothing.
     */
    private Intent started(String command) {
        DotHost.command(dot, "nativefn:" + command);
        return app.getNextStartedActivity();
    }
}

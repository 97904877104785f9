/*
 * Sends the bridge commands it has no handler for and checks that they reach the engine. The
 * bridge returns no reply, and each engine answer is logged by ShadowCrittercism as a breadcrumb
 * of the command and the previous one. A page start issued through the WebView client sends the
 * engine a destroyLayer for every layer, and this becomes the previous command in the next
 * breadcrumb.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Commands the bridge does not know go to the engine stand-in (stubs/native/game.c), whose answer (the command and
 * the one before it) becomes a breadcrumb; a page start clears the engine's animations.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCommandTest {
    @Test
    public void otherCommandsAndPageStartsReachTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // The crittercismAppID entry is put into the app's metadata before launch, and the
        // breadcrumbs checked below depend on it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("crittercismAppID", "0123456789abcdef01234567");
        Dot dot = DotHost.launch(true);
        String add = "processAnimation{\"stream\":[{\"exec\":\"addLayer\",\"layer\":\"fx\"}]}";
        // An unhandled command produces no callback script, hence the empty list.
        assertEquals("[]", DotHost.command(dot, "nativefn:" + add).toString());
        assertTrue(ShadowCrittercism.calls.toString(),
                ShadowCrittercism.calls.stream().anyMatch(c -> c.startsWith("breadcrumb engine: " + add + ", after ")));

        WebView webView = DotHost.webView(dot);
        // onPageStarted is called directly on the installed client, so the start page begins
        // without a real load.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, AppConfig.getStartPageURL(), null);
        DotHost.command(dot, "nativefn:playSound{\"id\":3}");
        // The breadcrumb shows the page start's destroyLayer with the * layer as the command
        // before playSound.
        assertTrue(ShadowCrittercism.calls.toString(), ShadowCrittercism.calls.contains("breadcrumb engine: playSound{\"id\":3}, "
                + "after processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}"));
    }
}

/*
 * Checks that the crash reporter is used only with a configured app id. With null or an empty id,
 * neither logging nor the enterFunction breadcrumb reaches it, which ShadowCrittercism's recorded
 * call list shows. Once the app's meta-data holds an id, launching Dot initialises the reporter,
 * sends the device's udid as metadata, and records breadcrumbs for boot functions and lifecycle
 * logs.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotCrittercismTest {
    @Test
    public void onlyAConfiguredAppIdTurnsTheCrashReporterOnAndBreadcrumbsFollowTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither a null nor an empty id turns the reporter on, so the calls below record nothing.
        DotCrittercism.enable(app, null);
        DotCrittercism.enable(app, "");
        DotCrittercism.Log.i("Dot", "not sent");
        DotCrittercism.enterFunction();
        assertTrue(ShadowCrittercism.calls.toString(), ShadowCrittercism.calls.isEmpty());

        // The meta-data id that the launch below reads to initialise the reporter.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("crittercismAppID", "0123456789abcdef01234567");
        DotHost.launch(true);
        String udid = OpenUDID2.getOpenUDID(app);
        assertEquals("initialize 0123456789abcdef01234567", ShadowCrittercism.calls.get(0));
        // The second call sends the udid from OpenUDID2 as JSON metadata.
        assertEquals("metadata {\"udid\":\"" + udid + "\"}", ShadowCrittercism.calls.get(1));
        String calls = ShadowCrittercism.calls.toString();
        // enterFunction/exitFunction name a frame of the calling method (one further out on the JVM than on Android).
        assertTrue(calls, calls.contains("breadcrumb jp.obtarel.dot.DotBootController.") && calls.contains(":Exit,"));
        assertTrue(calls, calls.contains("breadcrumb I:Dot:onStart called") && calls.contains("breadcrumb I:Dot:onResume called"));
    }
}

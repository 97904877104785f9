/*
 * Launches Dot with true through DotHost, then checks that a splash exists and that the start page
 * was loaded. It then sends two nativefn commands through the bridge and compares the callback
 * scripts they answer with. The package is registered in the shadow package manager before the
 * launch, so checkInstalled has one known and one unknown name to report.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotLaunchTest {
    @Test
    public void grantedShowsTheSplashBootsTheStartPageAndTheBridgeReplies() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        Dot dot = DotHost.launch(true);
        assertNotNull(dot.gameSplash);
        assertTrue(DotHost.takeLoaded().contains(AppConfig.getStartPageURL()));

        List<String> replies = DotHost.command(dot,
                "nativefn:checkInstalled{\"packageName1\":\"com.example.installed\",\"packageName2\":\"com.example.missing\",\"callback\":3}");
        // The reply keeps the request's callback id 3 and maps each packageNameN value to whether
        // the package manager knows it.
        assertEquals("[callCallback(3, {\"com.example.installed\":true, \"com.example.missing\":false});]", replies.toString());

        replies = DotHost.command(dot, "nativefn:clientInfo{\"callback\":4}");
        assertEquals(1, replies.size());
        // Only the callback id and a false login are pinned, since nothing in this test logs in;
        // the rest of clientInfo's body may vary.
        assertTrue(replies.get(0), replies.get(0).startsWith("callCallback(4, {") && replies.get(0).contains("\"login\":false"));
    }
}

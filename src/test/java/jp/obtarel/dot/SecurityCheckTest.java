package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.ShadowSigningPackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/**
 * The security check command (the numeric name) replies PrivilegeChecker's verdict: this host is neither rooted nor an
 * emulator; once every package counts as installed (a rooting tool's too) it is rooted, and a "fraud" event reaches
 * the analytics server.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {
    @Test
    public void aPlainDeviceIsSecureARootedOneIsReported() throws Exception {
        PlatformServer server = PlatformHost.start();
        Dot dot = DotHost.launch(true);
        assertEquals("[callCallback(7, {\"success\":true,\"result\":true});]",
                DotHost.command(dot, "nativefn:07569013090703464{\"callback\":7}").toString());

        ShadowSigningPackageManager.everyPackageInstalled = true;
        assertEquals("[callCallback(8, {\"success\":true,\"result\":false});]",
                DotHost.command(dot, "nativefn:07569013090703464{\"callback\":8}").toString());
        ShadowSigningPackageManager.everyPackageInstalled = false;
        boolean fraud = false;
        for (long end = System.currentTimeMillis() + 15000; !fraud && System.currentTimeMillis() < end; DotHost.settle(200)) {
            for (JSONObject event : server.analyticsEvents()) {
                fraud |= event.toString().contains("fraud") && event.toString().contains("ttrl_device_randon");
            }
        }
        assertTrue(server.analyticsEvents().toString(), fraud);
        server.stop();
    }
}

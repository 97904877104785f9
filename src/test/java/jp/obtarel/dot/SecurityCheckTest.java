package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The security check command (the numeric name) replies PrivilegeChecker's verdict; this host is neither rooted nor an emulator. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {
    @Test
    public void aPlainDeviceIsSecure() {
        Dot dot = DotHost.launch(true);
        assertEquals("[callCallback(7, {\"success\":true,\"result\":true});]",
                DotHost.command(dot, "nativefn:07569013090703464{\"callback\":7}").toString());
    }
}

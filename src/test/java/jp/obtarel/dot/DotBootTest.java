/*
 * Boots Dot through DotHost and checks what the boot sets up. The engine's proxy runs and maps
 * cached content paths, the platform SDK is initialised, the game views are laid out, and the user
 * agent and cookies are set before the start page loads. It then runs DotBootController.bootGame a
 * second time with the tutorial-end cookie set. The same views must be reused, the SDK must not be
 * initialised twice, and the page's login callback must be called instead of the start page
 * loading.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;

import java.io.File;
import java.nio.file.Files;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DotBootTest {
    @Test
    public void bootSetsUpProxyEngineSdkAndViewsThenLoadsTheStartPageOrLogsIn() throws Exception {
        Dot dot = DotHost.launch(true);
        assertTrue(CProxyManager.isRunning());
        // A one-byte file under the content directory, which getCachedFilePath must map
        // "/Content/a.txt" to.
        File content = new File(AppConfig.getClientContentDirectoryPath(), "Content/a.txt");
        content.getParentFile().mkdirs();
        Files.write(content.toPath(), new byte[] {1});
        assertEquals(content.getPath(), DotWebViewClient.getCachedFilePath("/Content/a.txt"));
        assertTrue(PlatformProxy.isInitialized());
        assertFalse(ShadowRecordingWebView.debugging); // a release build

        GameViewController views = dot.getGameViewController();
        WebView webView = views.getWebView();
        // The frame view is the root's first child and holds at least two views.
        assertTrue(dot.rootView.indexOfChild(views.getFrameView()) == 0 && views.getFrameView().getChildCount() >= 2);
        assertTrue(webView.getSettings().getUserAgentString(),
                webView.getSettings().getUserAgentString().matches(".* _android=\\{\"version\":35,\"scale\":\\d+\\.\\d{5},\"cproxy\":true\\}"));
        String cookies = CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL(""));
        assertTrue(cookies, cookies.contains("client_os=android") && cookies.contains("client_api_level=35"));
        assertTrue(DotHost.takeLoaded().contains(AppConfig.getStartPageURL()));

        // A second boot, the tutorial done: the same views, no second SDK initialisation, and login instead of the
        // start page (with no platform server here it fails, and the page's login callback hears so).
        PersistentCookie.setCookie(AppConfig.getCookieNameOfTutorialEnd(), "1");
        // The login callback id is fixed at 9, so the expected reply names callback 9.
        PlatformProxyUtil.LoginCallbackId = 9;
        DotBootController.bootGame(dot);
        // Waits up to 10 s until the second boot loads anything into the web view.
        DotHost.settleUntil(() -> !ShadowRecordingWebView.loaded.isEmpty());
        assertSame(views, dot.getGameViewController());
        assertSame(webView, dot.getGameViewController().getWebView());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("initialize() twice")));
        // The JavaScript runs the callback only when $ and $.nativefn exist on the page.
        assertEquals("[javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn)"
                + "{callCallback(9, {\"success\":false});}]", DotHost.takeLoaded().toString());
    }
}

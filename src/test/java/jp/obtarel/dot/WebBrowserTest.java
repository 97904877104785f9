/*
 * Sends openInternalWebBrowser and takes the WebBrowser intent that Dot started for a result. The
 * test builds that activity from the intent and checks that it shows the URL, that the back key
 * steps through page history before finishing, and that its close button finishes it. Last, it
 * delivers RESULT_OK back to Dot and checks that Dot loads nothing and starts nothing.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    @Test
    public void openInternalWebBrowserShowsTheUrlWithWaysBackAndDotIgnoresTheResult() {
        Dot dot = DotHost.launch(true);
        String url = "http://localhost:18080/help?page=1";
        DotHost.command(dot, "nativefn:openInternalWebBrowser{\"url\":\"" + url + "\"}");
        ShadowActivity.IntentForResult started = shadowOf(dot).getNextStartedActivityForResult();
        assertEquals(WebBrowser.class.getName(), shadowOf(dot).getNextStartedActivity().getComponent().getClassName());

        Activity browser = Robolectric.buildActivity(WebBrowser.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the second child of the activity's root view.
        WebView page = (WebView) root.getChildAt(1);
        assertEquals(url, page.getUrl());
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory(url + "#more");
        // With two history entries, back returns to the URL and the activity stays open. The
        // second back has no history left, so it finishes the activity.
        browser.onBackPressed();
        assertEquals(url, page.getUrl());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        // A fresh activity is needed to test the close button, which is the first child of the
        // root's first child.
        Activity closed = Robolectric.buildActivity(WebBrowser.class, started.intent).setup().get();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) closed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0))
                .getChildAt(0).performClick();
        assertTrue(closed.isFinishing());

        // Draining earlier loads first means the next takeLoaded shows only what the result
        // caused.
        DotHost.takeLoaded();
        shadowOf(dot).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("[]", DotHost.takeLoaded().toString());
        assertNull(shadowOf(dot).getNextStartedActivity());
    }
}

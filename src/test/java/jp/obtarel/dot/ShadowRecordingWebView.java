package jp.obtarel.dot;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView is told to load, javascript: replies included (the page runs nothing here). */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // A javascript: URL runs in the page shown; that page's URL stays the WebView's URL.
        if (!url.startsWith("javascript:")) {
            super.loadUrl(url);
        }
    }
}

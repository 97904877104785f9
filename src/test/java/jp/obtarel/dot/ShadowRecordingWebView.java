package jp.obtarel.dot;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL a WebView is told to load, javascript: replies included (the page runs nothing here), and every
 * POST ("POST url body").
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        loaded.add("POST " + url + " " + new String(postData, StandardCharsets.UTF_8));
    }
}

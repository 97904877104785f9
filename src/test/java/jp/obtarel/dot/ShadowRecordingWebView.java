package jp.obtarel.dot;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.view.View;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps every URL a WebView is told to load, javascript: replies included (the page runs nothing here), and every
 * POST ("POST url body"); takes the size and place its parent gives, as a real WebView does (Robolectric's takes none).
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
    public static boolean debugging;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // A javascript: URL runs in the page shown; that page's URL stays the WebView's URL.
        if (!url.startsWith("javascript:")) {
            super.loadUrl(url);
        }
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                from(int.class, View.getDefaultSize(0, widthSpec)), from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(real, View.class, "setFrame", from(int.class, left), from(int.class, top),
                from(int.class, right), from(int.class, bottom));
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        loaded.add("POST " + url + " " + new String(postData, StandardCharsets.UTF_8));
    }
}

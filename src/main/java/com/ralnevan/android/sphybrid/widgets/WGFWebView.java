package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows the game page. GameViewController sets it up (settings and client).
 */
public class WGFWebView extends WebView {
	public WGFWebView(Context context) {
		super(context);
	}
}

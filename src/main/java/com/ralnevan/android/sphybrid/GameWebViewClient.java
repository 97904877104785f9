package com.ralnevan.android.sphybrid;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.obtarel.cproxy.CProxyManager;

/**
 * The client GameViewController installs on the game's web view. The page events go on to the
 * decorator (the game's bridge client, set by setDecorator); GET requests of game content are
 * answered by the content proxy while it runs.
 */
public class GameWebViewClient extends WebViewClient {
	private WebViewClient decorator;

	public void setDecorator(WebViewClient decorator) {
		this.decorator = decorator;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (decorator != null) {
			decorator.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (decorator != null) {
			decorator.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		if (decorator != null) {
			decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
		} else {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			return CProxyManager.serve(request.getUrl().toString());
		}
		return null;
	}
}

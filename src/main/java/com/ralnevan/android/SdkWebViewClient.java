package com.ralnevan.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

/**
 * Base of the SDK's web view clients: bound to one WebView, into which openUrl loads web pages.
 */
public class SdkWebViewClient extends WebViewClient {

  protected final WebView webView;

  public SdkWebViewClient(WebView webView) {
    this.webView = webView;
  }

  /**
   * Loads the URL in the bound WebView. Only web URLs are loaded (http, https, javascript, or no scheme).
   */
  public void openUrl(String url) {
    if (!UrlUtils.isAllowedWebUrl(url)) {
      Logger.warn("SdkWebViewClient", "openUrl refused a non-web URL: " + url);
      return;
    }
    webView.loadUrl(url);
  }
}

package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView set up for the platform's web pages: JavaScript and DOM storage on, cookies accepted
 * (the web session lives in them), and filling its parent unless given other layout params.
 */
public class RalnevanWebView extends WebView {

  public RalnevanWebView(Context context) {
    super(context);
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }
}

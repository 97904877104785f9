package com.ralnevan.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.DialogOptions;
import com.ralnevan.android.jp.widget.PortalWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.UrlUtils;

/**
 * A dialog showing one of the platform's partial-view pages. The int given to the constructor is
 * the CallbackRegistry id of the caller's callback:
 * the callback is popped and called once, when the dialog is dismissed in any way. The page ends
 * itself as the portal pages do: by going to the done or close path (PortalWebViewClient) on its
 * own host, with its results as query parameters.
 */
public abstract class PartialViewDialog extends Dialog {
  private final int callbackId;
  private final WebView webView;
  private String pageHost;

  public PartialViewDialog(Context context, int callbackId) throws SDKException {
    super(context);
    this.callbackId = callbackId;
    this.webView = new RalnevanWebView(context);
    this.webView.setWebViewClient(new PartialViewClient());
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        Object callback = CallbackRegistry.getInstance().pop(String.valueOf(PartialViewDialog.this.callbackId));
        if (callback != null) {
          onComplete(callback);
        }
      }
    });
  }

  /** Applies the options, loads url and shows the dialog. */
  public void showUrl(String url, DialogOptions options) {
    if (!options.showTitleBar) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    setCancelable(options.cancelable);
    setCanceledOnTouchOutside(options.dismissOnTouchOutside);
    setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    pageHost = Uri.parse(url).getHost();
    webView.loadUrl(url);
    show();
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /** The parameters of the page's done or close URL, before the dialog closes. Nothing by default. */
  protected void onResult(Bundle params) {
  }

  /** Calls the caller's callback, as popped from CallbackRegistry (never null here). */
  protected abstract void onComplete(Object callback);

  /** Keeps page navigation in the dialog; the done and close URLs end it. */
  private class PartialViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(pageHost)
          || !(PortalWebViewClient.PATH_DONE.equalsIgnoreCase(uri.getPath())
          || PortalWebViewClient.PATH_CLOSE.equalsIgnoreCase(uri.getPath()))) {
        return false;
      }
      onResult(UrlUtils.parseUrlParams(url));
      dismiss();
      return true;
    }
  }
}

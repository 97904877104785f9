package com.ralnevan.android.jp.widget;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.SdkWebViewClient;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

/**
 * Web view client for the platform's portal pages. A page gives a command by navigating to one of
 * the command paths below on the portal host (ServerConfig.getBaseUrl()); the navigation is
 * consumed and the matching hook gets the full command URL (parameters in its query or fragment,
 * see UrlUtils.parseUrlParams). mailto: links go to onMailTo, and any link carrying the query
 * parameter "sdk_out" is handed to onExternalCommand. Everything else is an ordinary page.
 */
public abstract class PortalWebViewClient extends SdkWebViewClient {
  private static final String TAG = "PortalWebViewClient";

  /** Login needed; the page adds "please_login" when the screen should give way to the login. */
  public static final String PATH_LOGIN_REQUIRED = "/_login_required";
  public static final String PATH_LOGIN_COMPLETE = RalnevanProxyActivity.URL_COMMAND_LOGIN_COMPLETE;
  public static final String PATH_REGISTRATION_COMPLETE = "/_registration_complete";
  public static final String PATH_UPGRADE_COMPLETE = "/_upgrade_complete";
  /** Log the SDK out. Not the "/_logout" web page, which is loaded as an ordinary page. */
  public static final String PATH_LOGOUT = "/_sdk_logout";
  /** Coin purchase: order_id, product_id, type, unit_price. */
  public static final String PATH_PURCHASE = "/_purchase";
  /** New counts: badge_count, inbox_count (a missing or bad number counts as 0). */
  public static final String PATH_BADGE = "/_badge";
  public static final String PATH_DONE = "/_done";
  public static final String PATH_CLOSE = "/_close";
  /** The page starts and ends work of its own during which the screen shows progress. */
  public static final String PATH_LOADING_STARTED = "/_loading_started";
  public static final String PATH_LOADING_FINISHED = "/_loading_finished";

  private final String portalHost;

  public PortalWebViewClient(final WebView webView) throws SDKException {
    super(webView);
    this.portalHost = Uri.parse(ServerConfig.getInstance().getBaseUrl()).getHost();
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    try {
      if (dispatch(url)) {
        return true;
      }
    } catch (SDKException e) {
      Logger.warn(TAG, "command failed: " + url, e);
      return true;
    }
    return super.shouldOverrideUrlLoading(view, url);
  }

  /**
   * Returns true when url was a command and has gone to its hook.
   */
  private boolean dispatch(final String url) throws SDKException {
    final Uri uri = Uri.parse(url);
    if ("mailto".equalsIgnoreCase(uri.getScheme())) {
      onMailTo(url);
      return true;
    }
    if (!uri.isHierarchical()) {
      return false;
    }
    if (uri.getQueryParameter(RalnevanProxyActivity.SDK_OUT_COMMAND) != null) {
      onExternalCommand(url);
      return true;
    }
    if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(this.portalHost)
        || uri.getPath() == null) {
      return false;
    }
    final String path = uri.getPath();
    if (path.equalsIgnoreCase(PATH_LOGIN_REQUIRED)) {
      onLoginRequired(url);
    } else if (path.equalsIgnoreCase(PATH_LOGIN_COMPLETE)) {
      onLoginComplete(url);
    } else if (path.equalsIgnoreCase(PATH_REGISTRATION_COMPLETE)) {
      onRegistrationComplete(url);
    } else if (path.equalsIgnoreCase(PATH_UPGRADE_COMPLETE)) {
      onUpgradeComplete(url);
    } else if (path.equalsIgnoreCase(PATH_LOGOUT)) {
      onLogout(url);
    } else if (path.equalsIgnoreCase(PATH_PURCHASE)) {
      onPurchase(url);
    } else if (path.equalsIgnoreCase(PATH_BADGE)) {
      final Bundle params = UrlUtils.parseUrlParams(url);
      onBadgeUpdated(parseCount(params.getString("badge_count")),
          parseCount(params.getString("inbox_count")));
    } else if (path.equalsIgnoreCase(PATH_DONE)) {
      onDone(url);
    } else if (path.equalsIgnoreCase(PATH_CLOSE)) {
      onClose(url);
    } else if (path.equalsIgnoreCase(PATH_LOADING_STARTED)) {
      onLoadingStarted();
    } else if (path.equalsIgnoreCase(PATH_LOADING_FINISHED)) {
      onLoadingFinished();
    } else {
      return false;
    }
    return true;
  }

  private static int parseCount(final String value) {
    if (value == null) {
      return 0;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  protected abstract void onLoginRequired(String url) throws SDKException;

  protected abstract void onLoginComplete(String url) throws SDKException;

  protected abstract void onRegistrationComplete(String url) throws SDKException;

  protected abstract void onUpgradeComplete(String url) throws SDKException;

  protected abstract void onLogout(String url) throws SDKException;

  protected abstract void onPurchase(String url) throws SDKException;

  protected abstract void onMailTo(String url);

  protected abstract void onBadgeUpdated(int badgeCount, int inboxCount) throws SDKException;

  protected abstract void onDone(String url);

  protected abstract void onClose(String url);

  protected abstract void onLoadingStarted();

  protected abstract void onLoadingFinished();

  protected abstract void onExternalCommand(String url);
}

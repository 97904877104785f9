package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnevan.android.Ralnevan.OnLogoutComplete;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.I18n;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.apptoappsso.TokenManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login of this device with the platform. The server keeps the session per device (ApiClient sends the duid),
 * so checkLoginStatus asks it whether the session is logged in. showLoginDialog shows the platform's login page in
 * a dialog, after trying to sign in with the remember-me token of a sibling app (app-to-app SSO); the page ends on
 * the /login_complete URL, and the server then tells who logged in. Logging out ends the server session. Results go
 * to the PlatformListeners kept by ConfigKeyBuilder. Also shows the splash screen of Ralnevan.initialize(onLaunch).
 */
public class LoginController {

  private static final String TAG = "LoginController";

  /** The platform's login page for SDK apps, under ServerConfig.getBaseUrl(). */
  private static final String LOGIN_PATH = "/_sdk_login";

  static LoginController instance = null;

  private boolean loginInProgress = false;
  private LoginDialog loginDialog = null;
  private Dialog splashScreen = null;

  private LoginController() {
  }

  static void createInstance() {
    instance = new LoginController();
  }

  public static LoginController getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("Ralnevan system is not initialized.");
    }
    return instance;
  }

  // ---------------------------------------------------------------- login status

  /**
   * Asks the server whether this device's session is logged in: onLoginComplete(userId) if it is,
   * onLoginRequired() if not, onLoginError(error) when the server can't tell.
   */
  public void checkLoginStatus() throws SDKException {
    requestLoginStatus(new LoginStatusHandler() {
      @Override
      void onStatus(boolean isLoggedIn, String userId, String rememberMeToken) {
        setSession(isLoggedIn, userId);
        if (isLoggedIn) {
          fireLoginComplete(userId);
        } else {
          fireLoginRequired();
        }
      }

      @Override
      void onFailed(Error error) {
        fireLoginError(error);
      }
    });
  }

  /**
   * Reads the session again from the server (e.g. after a purchase), without telling the listeners.
   */
  public void refreshSession() throws SDKException {
    requestLoginStatus(new LoginStatusHandler() {
      @Override
      void onStatus(boolean isLoggedIn, String userId, String rememberMeToken) {
        setSession(isLoggedIn, userId);
      }

      @Override
      void onFailed(Error error) {
        Logger.warn(TAG, "refreshSession failed: " + error.getCode() + " " + error.getDescription());
      }
    });
  }

  /**
   * Tells the controller whether the user is logged in, e.g. after a logout in the dashboard's pages. Logged out,
   * the user id and the remember-me token are dropped; logged in, the user is read from the server.
   */
  public void setLoggedIn(boolean loggedIn) throws SDKException {
    if (loggedIn) {
      refreshSession();
    } else {
      clearLogin();
    }
  }

  private void setSession(boolean isLoggedIn, String userId) {
    SessionInfo.getInstance().setUserId(isLoggedIn ? userId : null);
  }

  private void clearLogin() {
    SessionInfo.getInstance().setUserId(null);
    TokenManager.removeRememberMeToken(new SharedKeyValueStoreManager(getContext()));
  }

  private void requestLoginStatus(LoginStatusHandler handler) throws SDKException {
    NetworkClientFactory.getApiClient(false).sendRequest("auth.getLoginStatus", new JSONObject(), handler);
  }

  /**
   * Reads the answer of auth.getLoginStatus / auth.loginWithRememberMeToken:
   * {"loggedIn": bool, "userId": id, "rememberMeToken": token}. loggedIn true without a userId is unexpected.
   */
  private abstract class LoginStatusHandler extends JsonResponseHandler {
    LoginStatusHandler() {
      super(LoginController.this);
    }

    abstract void onStatus(boolean isLoggedIn, String userId, String rememberMeToken);

    abstract void onFailed(Error error);

    @Override
    public void onSuccess(JSONObject result) {
      boolean isLoggedIn = result.optBoolean("loggedIn", false);
      String userId = result.isNull("userId") ? null : result.optString("userId");
      String token = result.isNull("rememberMeToken") ? null : result.optString("rememberMeToken");
      if (isLoggedIn && TextUtils.isEmpty(userId)) {
        onFailed(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
      } else {
        onStatus(isLoggedIn, userId, token);
      }
    }

    @Override
    public void onError(Error error, JSONObject response) {
      onFailed(error);
    }

    @Override
    public void onFailure(Throwable error, String content) {
      onFailed(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
    }
  }

  // ---------------------------------------------------------------- login

  /**
   * Lets the user log in. With sso, the remember-me token of a sibling app is tried first; the login page is shown
   * when there is none or the server refuses it.
   */
  public void showLoginDialog(final boolean sso) throws SDKException {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (loginInProgress) {
          Logger.warn(TAG, "a login is already in progress.");
          return;
        }
        loginInProgress = true;
        if (sso) {
          trySingleSignOn(activity);
        } else {
          openLoginPage(activity);
        }
      }
    });
  }

  private void trySingleSignOn(final Activity activity) {
    TokenManager.requestSourceAppCandidates(new SharedKeyValueStoreManager(activity.getApplicationContext()),
        new SharedKeyValueStoreManager.ValueCallback() {
          @Override
          public void onResult(Value value) {
            if (value instanceof Token && value.isValid()) {
              loginWithToken(activity, (Token) value);
            } else {
              openLoginPage(activity);
            }
          }
        });
  }

  private void loginWithToken(final Activity activity, Token token) {
    JSONObject params = new JSONObject();
    try {
      params.put("rememberMeToken", token.getTokenString());
      params.put("origin", token.getOrigin());
      NetworkClientFactory.getApiClient(false).sendRequest("auth.loginWithRememberMeToken", params,
          new LoginStatusHandler() {
            @Override
            void onStatus(boolean isLoggedIn, String userId, String rememberMeToken) {
              if (isLoggedIn) {
                finishLogin(userId, rememberMeToken);
              } else {
                openLoginPage(activity);
              }
            }

            @Override
            void onFailed(Error error) {
              Logger.info(TAG, "single sign-on refused (" + error.getCode() + "), showing the login page.");
              openLoginPage(activity);
            }
          });
    } catch (JSONException e) {
      Logger.error(TAG, "cannot build the sign-on request.", e);
      openLoginPage(activity);
    } catch (SDKException e) {
      Logger.error(TAG, "cannot sign on.", e);
      openLoginPage(activity);
    }
  }

  private void openLoginPage(Activity activity) {
    String url;
    try {
      url = ServerConfig.getInstance().getBaseUrl() + LOGIN_PATH
          + "?app_id=" + Uri.encode(ConfigKeyBuilder.getInstance().getAppId())
          + "&duid=" + Uri.encode(ConfigKeyBuilder.getInstance().getDuid());
    } catch (SDKException e) {
      failLogin(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      return;
    }
    loginDialog = new LoginDialog(activity);
    loginDialog.show(url);
  }

  /**
   * The login page reached its completion URL: the server tells who is logged in now.
   */
  private void onLoginPageComplete(String url) {
    Logger.debug(TAG, "login page completed: " + url);
    try {
      requestLoginStatus(new LoginStatusHandler() {
        @Override
        void onStatus(boolean isLoggedIn, String userId, String rememberMeToken) {
          if (isLoggedIn) {
            finishLogin(userId, rememberMeToken);
          } else {
            failLogin(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, "The login did not complete."));
          }
        }

        @Override
        void onFailed(Error error) {
          failLogin(error);
        }
      });
    } catch (SDKException e) {
      failLogin(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Logged in: the session gets the user, a remember-me token from the server is kept for sibling apps.
   */
  private void finishLogin(String userId, String rememberMeToken) {
    loginInProgress = false;
    setSession(true, userId);
    if (!TextUtils.isEmpty(rememberMeToken)) {
      TokenManager.saveRememberMeToken(new SharedKeyValueStoreManager(getContext()), rememberMeToken);
    }
    fireLoginComplete(userId);
  }

  private void failLogin(Error error) {
    loginInProgress = false;
    fireLoginError(error);
  }

  private void cancelLogin() {
    loginInProgress = false;
    fireLoginCancel();
  }

  /**
   * The login page in a dialog. It ends on the completion URL (seen by its web view client, or handed back by
   * RalnevanProxyActivity when the page went through another app), on a load error, or when the user closes it.
   */
  private class LoginDialog extends Dialog {
    private final WebView webView;
    private boolean finished = false;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(RalnevanProxyActivity.EXTRA_URL_COMMAND);
        if (command != null && isCompletionUrl(command)) {
          complete(command);
        }
      }
    };

    LoginDialog(Activity activity) {
      super(activity);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setCanceledOnTouchOutside(false);

      FrameLayout layout = new FrameLayout(activity);
      webView = new RalnevanWebView(activity);
      webView.setWebViewClient(new LoginWebViewClient());
      layout.addView(webView);
      layout.addView(createCloseButton(activity), new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
      setContentView(layout);
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (!finished) {
            finished = true;
            cancelLogin();
          }
        }
      });
      setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(commandReceiver);
          if (loginDialog == LoginDialog.this) {
            loginDialog = null;
          }
        }
      });
    }

    private View createCloseButton(Activity activity) {
      Button button = new Button(activity);
      button.setText("\u00d7");
      button.setContentDescription(I18n.translate("閉じる"));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cancel();
        }
      });
      return button;
    }

    void show(String url) {
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(commandReceiver,
          new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));
      show();
      webView.loadUrl(url);
    }

    void complete(String url) {
      if (finished) {
        return;
      }
      finished = true;
      webView.stopLoading();
      dismiss();
      onLoginPageComplete(url);
    }

    void fail(Error error) {
      if (finished) {
        return;
      }
      finished = true;
      dismiss();
      failLogin(error);
    }

    // An activity going away takes the dialog with it (as a cancel); otherwise the page is only paused.
    void pause() {
      Activity owner = getOwnerActivity();
      if (owner != null && owner.isFinishing()) {
        cancel();
      } else {
        webView.onPause();
      }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
        webView.onResume();
      }
    }
  }

  private static boolean isCompletionUrl(String url) {
    String path = Uri.parse(url).getPath();
    return RalnevanProxyActivity.URL_COMMAND_LOGIN_COMPLETE.equals(path)
        || RalnevanProxyActivity.URL_COMMAND_SSO_RESPONSE.equals(path);
  }

  /**
   * Watches the login page: its completion URL ends the dialog, URLs that are not web pages go to other apps
   * through RalnevanProxyActivity, a page that fails to load is a login error.
   */
  private class LoginWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (isCompletionUrl(url)) {
        if (loginDialog != null) {
          loginDialog.complete(url);
        }
        return true;
      }
      if (!UrlUtils.isAllowedWebUrl(url)) {
        RalnevanProxyActivity.out(url, view.getContext());
        return true;
      }
      return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // A redirect can reach the completion URL without shouldOverrideUrlLoading.
      if (isCompletionUrl(url) && loginDialog != null) {
        loginDialog.complete(url);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Logger.error(TAG, "login page error " + errorCode + ": " + description + " at " + failingUrl);
      if (loginDialog != null) {
        loginDialog.fail(new Error(ErrorMap.NETWORK_UNAVAILABLE, description));
      }
    }
  }

  // ---------------------------------------------------------------- logout

  /**
   * Asks the user to confirm, then logs out; onCancel when the user declines or the logout fails.
   */
  public void showLogoutDialog(final OnLogoutComplete callback) throws SDKException {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(activity)
            .setMessage(I18n.translate("ログアウトしますか？"))
            .setPositiveButton(I18n.translate("ログアウト"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                  logout(callback, null);
                } catch (SDKException e) {
                  Logger.error(TAG, "logout failure.", e);
                  if (callback != null) {
                    callback.onCancel();
                  }
                }
              }
            })
            .setNegativeButton(I18n.translate("キャンセル"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                  callback.onCancel();
                }
              }
            })
            .show();
      }
    });
  }

  /**
   * Ends the session on the server, then drops the user and the remember-me token and reloads the page of the
   * given web view client, if any. onSuccess when logged out, onCancel when the server could not log out.
   */
  public void logout(final OnLogoutComplete onComplete, final SdkWebViewClient webViewClient) throws SDKException {
    NetworkClientFactory.getApiClient(false).sendRequest("auth.logout", new JSONObject(),
        new JsonResponseHandler(onComplete) {
          @Override
          public void onSuccess(JSONObject result) {
            clearLogin();
            if (webViewClient != null) {
              String url = webViewClient.webView.getUrl();
              if (url == null) {
                try {
                  url = ServerConfig.getInstance().getBaseUrl();
                } catch (SDKException e) {
                  Logger.error(TAG, "cannot reload the page after logout.", e);
                }
              }
              if (url != null) {
                webViewClient.openUrl(url);
              }
            }
            if (onComplete != null) {
              onComplete.onSuccess();
            }
          }

          @Override
          public void onError(Error error, JSONObject response) {
            Logger.error(TAG, "logout refused: " + error.getCode() + " " + error.getDescription());
            if (onComplete != null) {
              onComplete.onCancel();
            }
          }

          @Override
          public void onFailure(Throwable error, String content) {
            Logger.error(TAG, "logout failed.", error);
            if (onComplete != null) {
              onComplete.onCancel();
            }
          }
        });
  }

  // ---------------------------------------------------------------- splash, lifecycle

  /**
   * The splash of Ralnevan.initialize(onLaunch=true): a progress indicator over the whole screen, until
   * hideSplashScreen().
   */
  void showSplashScreen(Activity activity) {
    Dialog splash = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    splash.setCancelable(false);
    FrameLayout layout = new FrameLayout(activity);
    layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    splash.setContentView(layout);
    splash.show();
    splashScreen = splash;
  }

  /**
   * Removes the splash screen, then tells the listeners onSplashComplete(). Nothing happens when none is shown.
   */
  public void hideSplashScreen() {
    if (splashScreen == null) {
      return;
    }
    splashScreen.dismiss();
    splashScreen = null;
    for (PlatformListener listener : listeners()) {
      listener.onSplashComplete();
    }
  }

  public void onPause() {
    if (loginDialog != null) {
      loginDialog.pause();
    }
  }

  // ---------------------------------------------------------------- helpers

  private static Activity getActivity() throws SDKException {
    Activity activity = ActivityStorage.getInstance().getCurrentActivity();
    if (activity == null) {
      throw new SDKException("Ralnevan system is not initialized.");
    }
    return activity;
  }

  private static Context getContext() {
    return ActivityStorage.getInstance().getActivity().getApplicationContext();
  }

  private static Iterable<PlatformListener> listeners() {
    return ConfigKeyBuilder.getInstance().getPlatformListeners();
  }

  private void fireLoginComplete(String userId) {
    for (PlatformListener listener : listeners()) {
      listener.onLoginComplete(userId);
    }
  }

  private void fireLoginRequired() {
    for (PlatformListener listener : listeners()) {
      listener.onLoginRequired();
    }
  }

  private void fireLoginError(Error error) {
    for (PlatformListener listener : listeners()) {
      listener.onLoginError(error);
    }
  }

  private void fireLoginCancel() {
    for (PlatformListener listener : listeners()) {
      listener.onLoginCancel();
    }
  }
}

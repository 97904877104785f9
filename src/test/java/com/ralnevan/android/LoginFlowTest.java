package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.utils.ErrorMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/** Login status, the login page (complete, closed, ended without a login), the splash and the logout dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
  private final List<String> events = new ArrayList<>();

  private final Ralnevan.PlatformListener listener = new Ralnevan.PlatformListener() {
    public void onLoginComplete(String userId) {
      events.add("complete " + userId);
    }

    public void onLoginError(Error e) {
      events.add("error " + e.getCode());
    }

    public void onLoginCancel() {
      events.add("cancel");
    }

    public void onSplashComplete() {
      events.add("splash");
    }

    public void onLoginRequired() {
      events.add("required");
    }
  };

  private final Ralnevan.OnLogoutComplete logout = new Ralnevan.OnLogoutComplete() {
    public void onSuccess() {
      events.add("logged out");
    }

    public void onCancel() {
      events.add("logout cancelled");
    }
  };

  @Test
  public void loginPageAndLogout() throws Exception {
    Ralnevan.showLogoutDialog(logout);
    assertEquals("[logout cancelled]", take());

    PlatformServer server = PlatformHost.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "1", activity, true);
    Ralnevan.addPlatformListener(activity, listener);
    assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    Ralnevan.hideSplashScreen();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("[splash]", take());

    assertEquals("[required]", check());
    String page = ServerConfig.getInstance().getBaseUrl() + "/_sdk_login?app_id=1&duid="
        + ConfigKeyBuilder.getInstance().getDuid();
    assertEquals(page, shadowOf(showLoginPage(true)).getLastLoadedUrl()); // no sibling app to sign on with
    ShadowDialog.getLatestDialog().cancel(); // its close button, the back key
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[cancel]", take());

    PlatformHost.navigate(showLoginPage(false), "/login_complete"); // the page ends, nobody logged in
    PlatformHost.await(() -> !events.isEmpty());
    assertEquals("[error " + ErrorMap.SERVER_UNEXPECTED_RESPONSE + "]", take());

    PlatformHost.navigate(showLoginPage(false), PlatformHost.login("u1"));
    PlatformHost.await(() -> !events.isEmpty());
    assertEquals("[complete u1]", take());
    assertEquals("[complete u1]", check());

    Ralnevan.showLogoutDialog(logout);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    PlatformHost.await(() -> !events.isEmpty());
    assertEquals("[logged out]", take());
    assertEquals("[required]", check());
    server.stop();
  }

  private WebView showLoginPage(boolean sso) {
    Ralnevan.showLoginDialog(sso);
    shadowOf(Looper.getMainLooper()).idle();
    return PlatformHost.dialogWebView();
  }

  private String check() {
    Ralnevan.checkLoginStatus();
    PlatformHost.await(() -> !events.isEmpty());
    return take();
  }

  private String take() {
    String taken = events.toString();
    events.clear();
    return taken;
  }
}

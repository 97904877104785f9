/*
 * Runs the SDK's login flow under Robolectric and records each PlatformListener and logout
 * callback as a string in events. take() returns those strings and clears them, so each assertion
 * sees only what arrived since the last check. The test first asks for logout before anything is
 * initialized. It then starts the platform server before initialize, so the development config
 * that PlatformHost.start writes is in place. After that it hides the splash, checks login status,
 * and opens and cancels the login dialog.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/** Login status, the login page closed, the splash and the logout dialog with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
  /**
   * Filled by the listener and the logout callback below, and emptied by take(); its toString
   * form, such as "[splash]", is what the assertions compare.
   */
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
    // With no SDK set up and nobody logged in, the request is cancelled; take() runs without
    // idling the looper, so the cancel must already be recorded.
    Ralnevan.showLogoutDialog(logout);
    assertEquals("[logout cancelled]", take());

    PlatformServer server = PlatformHost.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // With true as the last argument a dialog is showing straight after initialize;
    // hideSplashScreen dismisses it and reports onSplashComplete.
    Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "1", activity, true);
    Ralnevan.addPlatformListener(activity, listener);
    assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    Ralnevan.hideSplashScreen();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("[splash]", take());

    // The status answer comes back on the main looper, so await idles it until a callback lands;
    // with nobody logged in it is onLoginRequired.
    Ralnevan.checkLoginStatus();
    PlatformHost.await(() -> !events.isEmpty());
    assertEquals("[required]", take());
    // The expected login page is built from the configured web base and this install's duid, which
    // is what the dialog should load.
    String page = ServerConfig.getInstance().getBaseUrl() + "/_sdk_login?app_id=1&duid="
        + ConfigKeyBuilder.getInstance().getDuid();
    Ralnevan.showLoginDialog(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(page, shadowOf(PlatformHost.dialogWebView()).getLastLoadedUrl()); // no sibling app to sign on with
    ShadowDialog.getLatestDialog().cancel(); // its close button, the back key
    shadowOf(Looper.getMainLooper()).idle();
    // Cancelling the dialog reaches the listener as onLoginCancel only after the looper runs.
    assertEquals("[cancel]", take());
    server.stop();
  }

  /**
   * Returns the recorded callbacks as one string and clears them, so the next check starts empty.
   */
  private String take() {
    String taken = events.toString();
    events.clear();
    return taken;
  }
}

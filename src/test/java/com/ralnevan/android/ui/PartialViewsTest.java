/*
 * Checks that each partial view loads its expected URL and calls its listener once when closed,
 * then checks the nickname dialog's result in three states. end() reads the URL from the dialog's
 * WebView and finishes the view either by a page path or by cancelling. The whole sequence of
 * listener calls is compared at once, so an extra or missing dismissal shows up. nickname() fills
 * in and confirms the dialog, then waits for the boolean callback.
 */
package com.ralnevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.platform.PlatformServer;

/** The partial views open their page and call back once when closed; the upgrade and nickname dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PartialViewsTest {
  /**
   * Listener calls in the order they fire, checked together after the four partial views.
   */
  private final List<String> calls = new ArrayList<>();

  @Test
  public void partialViewsAndNickname() throws Exception {
    PlatformServer server = PlatformHost.start();
    PlatformHost.initialize();
    String web = ServerConfig.getInstance().getBaseUrl();

    Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, () -> calls.add("upgrade"));
    // GRADE2 becomes both grade=2 and specified_grade=2. The page navigating to /_close ends the
    // view.
    assertEquals(web + "/_quick_upgrade_sdk_pf?grade=2&specified_grade=2", end("/_close"));

    com.ralnevan.android.social.jp.Service.shareMessage("hi there", "T", "http://img/a.png", () -> calls.add("share"));
    // The query order is img_path, title, message. The URL is percent-encoded and the space
    // becomes '+'. Passing null to end() closes the view by cancelling.
    assertEquals(web + "/_pf_share_message?img_path=http%3A%2F%2Fimg%2Fa.png&title=T&message=hi+there", end(null));

    Service.openPlayerInviter("come", "", new Service.OnPlayerInviterComplete() {
      public void onInviteSent(List<String> ids) {
        calls.add("invited " + ids);
      }

      public void onDismiss() {
        calls.add("inviter");
      }
    });
    // Navigating to /_done with invited_ids u2,u3 calls onInviteSent with [u2, u3] before
    // onDismiss.
    assertEquals(web + "/_player_inviter?app_id=1&content=come&_CODE=%E3%81%82&emoji=1", end("/_done?invited_ids=u2,u3"));

    HashMap<String, Object> params = new HashMap<>();
    // A single string "u2, u3" becomes user_ids=u2%2Cu3: the comma is encoded and the space does
    // not appear.
    params.put("userIds", Arrays.asList("u2, u3"));
    // The listener is registered under an id, and show() receives that id rather than the listener
    // itself.
    int id = CallbackRegistry.getInstance().push((com.ralnevan.android.social.jp.Service.DismissListener) () ->
        calls.add("friends"));
    PartialViewController.getInstance().show(PartialViewController.PartialViewType.FriendRequestSender, id, params);
    assertEquals(web + "/_pf_friend_request_sender?user_ids=u2%2Cu3", end("/_done"));
    assertEquals("[upgrade, share, invited [u2, u3], inviter, friends]", calls.toString());
    // The entry is gone after the view closed, so pop finds nothing for the id.
    assertEquals(null, CallbackRegistry.getInstance().pop(String.valueOf(id)));

    calls.clear();
    assertEquals("[false]", nickname("Taro")); // not logged in
    PlatformHost.login("u1");
    assertEquals("[true]", nickname("Taro"));
    assertEquals("[false]", nickname(" ")); // refused
    server.stop();
  }

  /** Gives the URL the partial view shown loaded, then its page ends on endPath (null: the user closes it). */
  private String end(String endPath) throws Exception {
    // Idles the main looper first so the dialog and its WebView exist before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    WebView page = PlatformHost.dialogWebView();
    String url = shadowOf(page).getLastLoadedUrl();
    if (endPath == null) {
      ShadowDialog.getLatestDialog().cancel();
    } else {
      PlatformHost.navigate(page, endPath);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // The listener has already run from the cancel or navigation. This extra dismiss checks that
    // it does not fire again, since the full call list is asserted later.
    ShadowDialog.getLatestDialog().dismiss(); // once only
    shadowOf(Looper.getMainLooper()).idle();
    return url;
  }

  private String nickname(String name) {
    // Shows the dialog, types the name, confirms it and waits until the callback has recorded its
    // boolean. It returns that record and clears it for the next call.
    Ralnevan.showNicknameRegistrationDialog("", succeeded -> calls.add(String.valueOf(succeeded)));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    PlatformHost.await(() -> !calls.isEmpty());
    String taken = calls.toString();
    calls.clear();
    return taken;
  }
}

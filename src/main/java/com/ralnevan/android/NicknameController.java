/*
 * Shows a one-field text dialog on the current activity's UI thread and sends the entered text to
 * the API as a people.registerNickname request. Every outcome becomes a single boolean on the
 * caller's callback through report. createInstance must run before getInstance. The dialog field
 * holds the dialog on screen, so that onPause can cancel it once its activity finishes.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ralnevan.android.Ralnevan.OnNicknameRegistrationComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.I18n;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nickname registration dialog: the user edits the proposed nickname and registers it with the server
 * (people.registerNickname). The callback gets onSuccess(true) once the server took it, onSuccess(false) when the
 * user cancels or the registration fails.
 */
public class NicknameController {

  private static final String TAG = "NicknameController";

  private static NicknameController instance = null;

  private AlertDialog dialog = null;

  private NicknameController() {
  }

  static void createInstance() {
    instance = new NicknameController();
  }

  public static NicknameController getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("Ralnevan system is not initialized.");
    }
    return instance;
  }

  public void showNicknameRegistrationDialog(final String defaultNickname,
      final OnNicknameRegistrationComplete callback) throws SDKException {
    // The dialog needs an activity as its context. With none current, the call fails at once and
    // the callback is never invoked.
    final Activity activity = ActivityStorage.getInstance().getCurrentActivity();
    if (activity == null) {
      throw new SDKException("Ralnevan system is not initialized.");
    }
    // Views must be built on the UI thread, so the dialog is created in this runnable.
    // runOnUiThread runs it at once only when called on the UI thread; otherwise this method
    // returns before the dialog exists.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        if (defaultNickname != null) {
          input.setText(defaultNickname);
          // Puts the cursor after the proposed text, for example after the 5th character for
          // "alice", so the user can append or backspace at once.
          input.setSelection(defaultNickname.length());
        }
        dialog = new AlertDialog.Builder(activity)
            .setTitle(I18n.translate("ニックネーム登録"))
            .setMessage(I18n.translate("ニックネームを入力してください。"))
            .setView(input)
            .setPositiveButton(I18n.translate("登録"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int which) {
                // An AlertDialog button dismisses the dialog without cancelling it, so onCancel
                // does not fire here. register alone reports the outcome, after the server
                // replies. An empty field is still sent.
                register(input.getText().toString(), callback);
              }
            })
            .setNegativeButton(I18n.translate("キャンセル"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int which) {
                // Cancelling, rather than dismissing, sends this button through the same onCancel
                // path as the back key, which reports false.
                d.cancel();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface d) {
                report(callback, false);
              }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface d) {
                // Clears the field only while it still points at this dialog, so an older dialog
                // dismissed after a newer one was shown keeps the newer reference.
                if (dialog == d) {
                  dialog = null;
                }
              }
            })
            .show();
      }
    });
  }

  private void register(String nickname, final OnNicknameRegistrationComplete onComplete) {
    try {
      JSONObject params = new JSONObject();
      params.put("nickname", nickname);
      NetworkClientFactory.getApiClient(false).sendRequest("people.registerNickname", params,
          new JsonResponseHandler(onComplete) {
            @Override
            public void onSuccess(JSONObject result) {
              report(onComplete, true);
            }

            @Override
            public void onError(Error error, JSONObject response) {
              Logger.error(TAG, "nickname refused: " + error.getCode() + " " + error.getDescription());
              report(onComplete, false);
            }

            @Override
            public void onFailure(Throwable error, String content) {
              Logger.error(TAG, "nickname registration failed.", error);
              report(onComplete, false);
            }
          });
    } catch (JSONException e) {
      // These failures happen before any request is sent, so false is reported synchronously on
      // the calling thread, which is the UI thread when the call comes from the button.
      Logger.error(TAG, "cannot build the nickname request.", e);
      report(onComplete, false);
    } catch (SDKException e) {
      Logger.error(TAG, "cannot register the nickname.", e);
      report(onComplete, false);
    }
  }

  private static void report(OnNicknameRegistrationComplete callback, boolean succeeded) {
    // A null callback is allowed, and the outcome is then dropped.
    if (callback != null) {
      callback.onSuccess(succeeded);
    }
  }

  /**
   * A dialog whose activity is going away is cancelled with it (onSuccess(false)).
   */
  public void onPause() {
    if (dialog != null) {
      Activity owner = dialog.getOwnerActivity();
      // A plain pause keeps the dialog showing. Cancelling fires onCancel, which reports false,
      // and the dismiss that follows clears the field.
      if (owner != null && owner.isFinishing()) {
        dialog.cancel();
      }
    }
  }
}

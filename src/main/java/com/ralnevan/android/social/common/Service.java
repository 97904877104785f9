package com.ralnevan.android.social.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.BalanceUpdater;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Portal screens (dashboard, profile, bank), the balance button and the player inviter.
 */
public final class Service {
  public static interface OnDialogComplete {
    public void onDismiss();
  }

  public static interface OnPlayerInviterComplete {
    public void onInviteSent(List<String> ids);

    public void onDismiss();
  }

  /** Opens the profile page of the given user; onDismiss when the screen closes. */
  public static void openUserProfile(String userId, OnDialogComplete onComplete) {
    try {
      showDashboard(Uri.parse(ServerConfig.getInstance().getBaseUrl() + "/_profile").buildUpon()
          .appendQueryParameter("user_id", userId).toString(), onComplete);
    } catch (SDKException e) {
      Logger.error("Service", "openUserProfile() failure.", e);
      onComplete.onDismiss();
    }
  }

  /** Opens the bank (coin purchase) page; onDismiss when the screen closes. */
  public static void showBankUi(OnDialogComplete onComplete) {
    try {
      showDashboard(ServerConfig.getInstance().getBaseUrl() + "/_bank", onComplete);
    } catch (SDKException e) {
      Logger.error("Service", "showBankUi() failure.", e);
      onComplete.onDismiss();
    }
  }

  /** Opens the portal top page (the dashboard's default URL); onDismiss when the screen closes. */
  public static void launchPortalApp(OnDialogComplete onComplete) {
    showDashboard(null, onComplete);
  }

  /**
   * A balance button of the rect's size on the current activity. It shows the balance as soon as
   * the server answers, and BalanceUpdater keeps it current.
   */
  public static BalanceButton getBalanceButton(Rect rect) {
    Activity activity = ActivityStorage.getInstance().getCurrentActivity();
    BalanceButton button = new BalanceButton(activity);
    button.setLayoutParams(new ViewGroup.LayoutParams(rect.width(), rect.height()));
    BalanceUpdater.getInstance().addBalanceButton(button);
    button.update();
    return button;
  }

  /**
   * Opens the player inviter partial view on the UI thread. Its dialog reaches the callback
   * through the CallbackRegistry id.
   */
  public static void openPlayerInviter(final String message, final String imageUrl,
      final OnPlayerInviterComplete onComplete) {
    ActivityStorage.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
      public void run() {
        CallbackRegistry callbacks = CallbackRegistry.getInstance();
        int cbId = callbacks.push(onComplete);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("defaultMessage", message);
        params.put("invitationPictureUrl", imageUrl);
        try {
          PartialViewController.getInstance().show(PartialViewController.PartialViewType.PlayerInviter, cbId,
              params);
        } catch (SDKException e) {
          Logger.error("Service", "openPlayerInviter() failure.", e);
          callbacks.pop(String.valueOf(cbId));
          if (onComplete != null) {
            onComplete.onDismiss();
          }
        }
      }
    });
  }

  /**
   * Shows url (null: the portal top) in the dashboard screen and calls onComplete.onDismiss once
   * when that screen reports its result. The callback waits in CallbackRegistry under the
   * screen's response id.
   */
  public static void showDashboard(String url, OnDialogComplete onComplete) {
    final String responseId = String.valueOf(CallbackRegistry.getInstance().push(onComplete));
    RalnevanDashboardActivity.show(responseId, url, null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!responseId.equals(intent.getStringExtra("response_id"))) {
          return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        OnDialogComplete callback = (OnDialogComplete) CallbackRegistry.getInstance().pop(responseId);
        if (callback != null) {
          callback.onDismiss();
        }
      }
    });
  }
}

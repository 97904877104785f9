package com.ralnevan.android.ui;

import android.app.Activity;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;

/**
 * The friend-request page; calls the caller's Service.DismissListener.onDismiss when closed.
 */
public class FriendRequestSenderDialog extends PartialViewDialog {
  public FriendRequestSenderDialog(Activity activity, int callbackId) throws SDKException {
    super(activity, callbackId);
  }

  @Override
  protected void onComplete(Object callback) {
    ((Service.DismissListener) callback).onDismiss();
  }
}

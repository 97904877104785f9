package com.ralnevan.android.ui;

import android.app.Activity;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;

/**
 * The share-message page; calls Service.OnShareMessageComplete.onDismiss when closed.
 */
public class ShareMessageDialog extends PartialViewDialog {
  public ShareMessageDialog(Activity activity, int callbackId) throws SDKException {
    super(activity, callbackId);
  }

  @Override
  protected void onComplete(Object callback) {
    ((Service.OnShareMessageComplete) callback).onDismiss();
  }
}

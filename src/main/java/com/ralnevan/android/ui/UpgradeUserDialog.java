package com.ralnevan.android.ui;

import android.app.Activity;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;

/**
 * The user-upgrade page; calls Ralnevan.OnUpgradeDialogComplete.onDismiss when closed.
 */
public class UpgradeUserDialog extends PartialViewDialog {
  public UpgradeUserDialog(Activity activity, int callbackId) throws SDKException {
    super(activity, callbackId);
  }

  @Override
  protected void onComplete(Object callback) {
    ((Ralnevan.OnUpgradeDialogComplete) callback).onDismiss();
  }
}

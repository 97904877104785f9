package com.ralnevan.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The player-inviter page. Its done or close URL carries the invited user ids as a comma list in
 * "invited_ids"; when closed, they go to onInviteSent (if any), then onDismiss is called.
 */
public class PlayerInviterDialog extends PartialViewDialog {
  private final List<String> invitedIds = new ArrayList<String>();

  public PlayerInviterDialog(Activity activity, int callbackId) throws SDKException {
    super(activity, callbackId);
  }

  @Override
  protected void onResult(Bundle params) {
    String ids = params.getString("invited_ids");
    if (ids == null) {
      return;
    }
    for (String id : ids.split(",")) {
      if (!id.trim().isEmpty()) {
        invitedIds.add(id.trim());
      }
    }
  }

  @Override
  protected void onComplete(Object callback) {
    Service.OnPlayerInviterComplete onComplete = (Service.OnPlayerInviterComplete) callback;
    if (!invitedIds.isEmpty()) {
      onComplete.onInviteSent(invitedIds);
    }
    onComplete.onDismiss();
  }
}

package com.ralnevan.android.jp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.social.common.Service;

/**
 * Keeps the one community button. show places it in a corner of the activity's content frame
 * (replacing the one shown before) and has its badge refreshed; a tap opens the portal. Both
 * methods must run on the UI thread.
 */
public class CommunityButtonManager {
  private static CommunityButtonManager instance = null;

  private CommunityButton button = null;

  private CommunityButtonManager() {
  }

  public static synchronized CommunityButtonManager getInstance() {
    if (instance == null) {
      instance = new CommunityButtonManager();
    }
    return instance;
  }

  public void showCommunityButton(final Activity activity, final CommunityButton.Gravity gravity,
      final String theme) {
    hideCommunityButton();
    final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    final float density = activity.getResources().getDisplayMetrics().density;
    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        gravity.getLayoutGravity());
    final int margin = (int) (8 * density);
    params.setMargins(margin, margin, margin, margin);
    button = new CommunityButton(activity, theme);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Service.launchPortalApp(new Service.OnDialogComplete() {
          @Override
          public void onDismiss() {
            // the dashboard refreshes the badge itself when it closes
          }
        });
      }
    });
    content.addView(button, params);
    NotificationBadgeUpdater.getInstance().update();
  }

  public void hideCommunityButton() {
    if (button != null) {
      final ViewGroup parent = (ViewGroup) button.getParent();
      if (parent != null) {
        parent.removeView(button);
      }
      button = null;
    }
  }

  /** The button shown now, or null. */
  CommunityButton getCommunityButton() {
    return button;
  }
}

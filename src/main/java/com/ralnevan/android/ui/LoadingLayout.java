package com.ralnevan.android.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root layout of the SDK's web screens. It watches its own height: when it shrinks by more than a
 * quarter of the full height at the same width, the soft keyboard is taken to be open, and the
 * listener is told so that the footer does not sit on top of the keyboard.
 */
public class LoadingLayout extends FrameLayout {

  /**
   * setFooterVisible is called with false while the keyboard is open and with true once it is
   * closed again. The dashboard (RalnevanDashboardActivity.setFooterVisible) shows its footer on
   * true and hides it on false.
   */
  public static interface LoadingListener {
    public void setFooterVisible(boolean isVisible);
  }

  private LoadingListener listener;
  private int fullHeight = 0;
  private boolean keyboardShown = false;

  public LoadingLayout(Context context) {
    super(context);
  }

  public void setListener(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw || h > fullHeight) {
      // first layout, rotation, or keyboard closed: this is the full height
      fullHeight = h;
    }
    final boolean shown = fullHeight - h > fullHeight / 4;
    if (shown != keyboardShown) {
      keyboardShown = shown;
      if (listener != null) {
        listener.setFooterVisible(!shown);
      }
    }
  }
}

package com.ralnevan.android.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

/**
 * What the screen-covering ad widgets share: their frame, their listener (told when the dialog is
 * shown and dismissed) and a close button.
 */
abstract class AdDialog extends Dialog implements RalnevanAd {
  final RalnevanAd.FrameId frameId;
  RalnevanAdListener adListener;

  AdDialog(Context context, int themeResId, RalnevanAd.FrameId frameId) {
    super(context, themeResId);
    this.frameId = frameId;
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        adListener.onPresentScreen(AdDialog.this);
      }
    });
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        adListener.onDismissScreen(AdDialog.this);
      }
    });
  }

  @Override
  public void setAdListener(RalnevanAdListener listener) {
    this.adListener = listener;
  }

  /** A button that dismisses the dialog. */
  ImageButton createCloseButton() {
    ImageButton close = new ImageButton(getContext());
    close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return close;
  }
}

/*
 * Builds a title-less dialog for the first "popup" ad of one frame. loadAd asks AdFrameLoader for
 * the ads. On success the content becomes a FrameLayout with the ad image at full width and a
 * close button over its top end corner, then the listener gets onReceiveAd. On failure the
 * listener gets the loader's code.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * A dialog showing the first ad of a frame as an image with a close button; tapping the image
 * opens the ad outside the app. The host shows it once onReceiveAd comes.
 */
public class RalnevanAdPopupDialog extends AdDialog {
  public RalnevanAdPopupDialog(Context context, RalnevanAd.FrameId frameId) {
    super(context, 0, frameId);
    // Android requires window features to be requested before content is set, so this happens in
    // the constructor rather than in loadAd.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void loadAd() {
    AdFrameLoader.load(frameId, "popup", new AdFrameLoader.OnLoaded() {
      @Override
      public void onLoaded(List<AdFrameLoader.Item> ads) {
        // Only the first ad is used, so the loader must pass at least one.
        final AdFrameLoader.Item ad = ads.get(0);
        FrameLayout layout = new FrameLayout(getContext());

        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        image.setContentDescription(ad.title);
        image.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AdFrameLoader.open(getContext(), ad);
            adListener.onLeaveApplication(RalnevanAdPopupDialog.this);
            // After reporting onLeaveApplication, the popup dismisses itself.
            dismiss();
          }
        });
        AdFrameLoader.loadImage(ad.imageUrl, image);
        layout.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(createCloseButton(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(layout);
        adListener.onReceiveAd(RalnevanAdPopupDialog.this);
      }

      @Override
      public void onFailed(RalnevanAd.ErrorCode errorCode) {
        adListener.onFailedToReceiveAd(RalnevanAdPopupDialog.this, errorCode);
      }
    });
  }
}

/*
 * Builds a horizontal, centred bar of tappable icons for one ad frame. loadAd asks AdFrameLoader
 * for the frame's "icon" ads. On success it rebuilds the bar with one square ImageView per ad and
 * calls onReceiveAd; on failure it passes the loader's code to onFailedToReceiveAd. Tapping an
 * icon opens the ad through AdFrameLoader and reports onLeaveApplication. setAdListener must be
 * called before loadAd, because every callback goes to adListener.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A bar of ad icons for one frame; tapping an icon opens its ad outside the app.
 */
public class RalnevanAdIconListView extends LinearLayout implements RalnevanAd {
  private static final int HEIGHT_DP = 60;
  private static final int PADDING_DP = 4;

  private final RalnevanAd.FrameId frameId;
  private RalnevanAdListener adListener;

  public RalnevanAdIconListView(Context context, RalnevanAd.FrameId frameId) {
    super(context);
    this.frameId = frameId;
    setOrientation(LinearLayout.HORIZONTAL);
    setGravity(Gravity.CENTER);
  }

  /** The bar's height in pixels on this display. */
  public static int getHeightPixels(Context context) {
    // Rounded dp-to-pixel conversion: 60 dp at density 1.5 gives 90 px, and at 2.0 gives 120 px.
    // loadAd also uses this value as the icon side, so the icons fill the bar's height.
    return Math.round(HEIGHT_DP * context.getResources().getDisplayMetrics().density);
  }

  @Override
  public void setAdListener(RalnevanAdListener listener) {
    this.adListener = listener;
  }

  /** Loads the frame's icon ads and puts one square icon per ad in the bar. */
  @Override
  public void loadAd() {
    AdFrameLoader.load(frameId, "icon", new AdFrameLoader.OnLoaded() {
      @Override
      public void onLoaded(List<AdFrameLoader.Item> ads) {
        // Old icons are removed first, so a second loadAd replaces the bar instead of adding to
        // it. An empty list leaves the bar empty but still reports onReceiveAd.
        removeAllViews();
        int size = getHeightPixels(getContext());
        int padding = Math.round(PADDING_DP * getContext().getResources().getDisplayMetrics().density);
        for (final AdFrameLoader.Item ad : ads) {
          ImageView icon = new ImageView(getContext());
          icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
          icon.setPadding(padding, padding, padding, padding);
          icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
          icon.setContentDescription(ad.title);
          icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AdFrameLoader.open(getContext(), ad);
              adListener.onLeaveApplication(RalnevanAdIconListView.this);
            }
          });
          AdFrameLoader.loadImage(ad.imageUrl, icon);
          addView(icon);
        }
        adListener.onReceiveAd(RalnevanAdIconListView.this);
      }

      @Override
      public void onFailed(RalnevanAd.ErrorCode errorCode) {
        adListener.onFailedToReceiveAd(RalnevanAdIconListView.this, errorCode);
      }
    });
  }
}

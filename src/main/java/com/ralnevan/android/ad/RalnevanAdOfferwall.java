/*
 * Builds a full-screen, scrollable offer list for one ad frame. loadAd asks AdFrameLoader for the
 * frame's "offerwall" ads. On success it sets the dialog's content to a ScrollView holding a
 * vertical list: a close button, then one row per ad. It then reports onReceiveAd; on failure it
 * passes the loader's code to onFailedToReceiveAd. frameId, adListener and createCloseButton are
 * inherited from AdDialog.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A full-screen list of a frame's offers (icon, title, description); tapping an offer opens it
 * outside the app. The host calls show() once onReceiveAd comes.
 */
public class RalnevanAdOfferwall extends AdDialog {
  private static final int ICON_DP = 48;
  private static final int PADDING_DP = 8;

  public RalnevanAdOfferwall(Context context, RalnevanAd.FrameId frameId) {
    super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, frameId);
  }

  @Override
  public void loadAd() {
    AdFrameLoader.load(frameId, "offerwall", new AdFrameLoader.OnLoaded() {
      @Override
      public void onLoaded(List<AdFrameLoader.Item> ads) {
        // Sizes are rounded dp-to-pixel conversions. At density 1.5 the icon side is 72 px and the
        // padding 12 px; at 1.33 the 48 dp icon rounds from 63.84 to 64 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int iconSize = Math.round(ICON_DP * density);
        int padding = Math.round(PADDING_DP * density);

        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);

        // The close button is the first child of the scrolled list, aligned to the end edge, so it
        // scrolls away with the offers rather than staying fixed.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;
        list.addView(createCloseButton(), closeParams);

        for (final AdFrameLoader.Item ad : ads) {
          LinearLayout row = new LinearLayout(getContext());
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(padding, padding, padding, padding);
          // The whole row is the tap target, and unlike the popup the wall stays open after the ad
          // is opened.
          row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AdFrameLoader.open(getContext(), ad);
              adListener.onLeaveApplication(RalnevanAdOfferwall.this);
            }
          });

          ImageView icon = new ImageView(getContext());
          icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
          AdFrameLoader.loadImage(ad.imageUrl, icon);
          row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

          LinearLayout texts = new LinearLayout(getContext());
          texts.setOrientation(LinearLayout.VERTICAL);
          texts.setPadding(padding, 0, 0, 0);
          TextView title = new TextView(getContext());
          title.setText(ad.title);
          title.setTypeface(Typeface.DEFAULT_BOLD);
          texts.addView(title);
          TextView description = new TextView(getContext());
          description.setText(ad.description);
          texts.addView(description);
          // Zero width with weight 1 lets the text column take all the width left after the icon,
          // so long titles and descriptions wrap instead of widening the row.
          row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

          list.addView(row);
        }

        // An empty ad list still yields a wall holding only the close button, and it is reported
        // as received.
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        setContentView(scroll);
        adListener.onReceiveAd(RalnevanAdOfferwall.this);
      }

      @Override
      public void onFailed(RalnevanAd.ErrorCode errorCode) {
        adListener.onFailedToReceiveAd(RalnevanAdOfferwall.this, errorCode);
      }
    });
  }
}

package com.ralnevan.android.ad;

/**
 * Events of a RalnevanAd, on the main thread.
 */
public interface RalnevanAdListener {
  /** The ads are loaded and the widget is ready to be shown. */
  public void onReceiveAd(RalnevanAd ad);

  public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);

  /** The user opened an ad, outside the app. */
  public void onLeaveApplication(RalnevanAd ad);

  /** A screen-covering ad is shown. */
  public void onPresentScreen(RalnevanAd ad);

  /** A screen-covering ad is closed. */
  public void onDismissScreen(RalnevanAd ad);
}

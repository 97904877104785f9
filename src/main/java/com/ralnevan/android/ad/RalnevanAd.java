package com.ralnevan.android.ad;

/**
 * An ad widget: it loads the ads of its frame from the server and reports to its listener.
 */
public interface RalnevanAd {
  /**
   * The ad frames of the app. The game scripts pass the ordinal ("frameID"); the name goes to the
   * server.
   */
  public static enum FrameId {
    FRAME_0, FRAME_1, FRAME_2, FRAME_3, FRAME_4, FRAME_5, FRAME_6, FRAME_7, FRAME_8, FRAME_9
  }

  /**
   * Why no ad came: the server could not be reached, it had no ad for the frame, it refused the
   * request, or its answer (or the SDK's state) did not allow a request.
   */
  public static enum ErrorCode {
    NETWORK_ERROR, NO_FILL, INVALID_REQUEST, INTERNAL_ERROR
  }

  public void setAdListener(RalnevanAdListener listener);

  /** Loads the frame's ads; the listener is called on the main thread. */
  public void loadAd();
}

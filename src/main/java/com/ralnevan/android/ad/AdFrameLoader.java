/*
 * Requests a frame's ads from the API as an ad.getAds call and parses the reply into Item objects.
 * It then reports either the whole list or one ErrorCode through OnLoaded. It also downloads ad
 * images on a background thread and hands clicks to RalnevanProxyActivity. The shared mainHandler
 * carries work from other threads to the main thread: the failures raised before any request, and
 * decoded bitmaps.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the ad widgets share: loading a frame's ads ("ad.getAds"), their images, and opening an ad.
 * Results come on the main thread.
 */
final class AdFrameLoader {
  private static final String TAG = "AdFrameLoader";
  /**
   * Bound to the main looper, so posted runnables run on the main thread, whichever thread posts
   * them.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  interface OnLoaded {
    void onLoaded(List<Item> ads);

    void onFailed(RalnevanAd.ErrorCode errorCode);
  }

  /** One ad of a frame. */
  static final class Item {
    final String title;
    final String description;
    final String imageUrl;
    final String clickUrl;

    /**
     * A missing title, description or imageUrl becomes an empty string. A missing clickUrl throws,
     * which fails the whole response.
     */
    Item(JSONObject json) throws JSONException {
      this.title = json.optString("title");
      this.description = json.optString("description");
      this.imageUrl = json.optString("imageUrl");
      this.clickUrl = json.getString("clickUrl");
    }
  }

  private AdFrameLoader() {
  }

  /**
   * Loads the ads of frameId for the given widget format ("icon", "popup" or "offerwall"). An
   * empty list is reported as NO_FILL.
   */
  static void load(RalnevanAd.FrameId frameId, String format, final OnLoaded onLoaded) {
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      // The frame is sent by its enum constant name.
      requestParams.put("frameId", frameId.name());
      requestParams.put("format", format);
      requestParams.put("appId", "@app");
      client.sendRequest("ad.getAds", requestParams, new GetAdsCallback(onLoaded));
    } catch (JSONException e) {
      Logger.error(TAG, "cannot build the ad request", e);
      // A request that cannot be built maps to INVALID_REQUEST, and an API client that cannot be
      // obtained maps to INTERNAL_ERROR.
      failLater(onLoaded, RalnevanAd.ErrorCode.INVALID_REQUEST);
    } catch (SDKException e) {
      Logger.error(TAG, "cannot request ads", e);
      failLater(onLoaded, RalnevanAd.ErrorCode.INTERNAL_ERROR);
    }
  }

  /** Failures before the request are reported later on the main thread too. */
  private static void failLater(final OnLoaded onLoaded, final RalnevanAd.ErrorCode errorCode) {
    mainHandler.post(new Runnable() {
      public void run() {
        onLoaded.onFailed(errorCode);
      }
    });
  }

  private static class GetAdsCallback extends JsonResponseHandler {
    private final OnLoaded callback;

    GetAdsCallback(OnLoaded callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
      // The list is handed over only when every entry parses. For three ads where the second lacks
      // clickUrl, the caller gets INTERNAL_ERROR and none of the three.
      List<Item> ads = new ArrayList<Item>();
      try {
        JSONArray jsonAds = response.getJSONArray("ads");
        for (int i = 0; i < jsonAds.length(); i++) {
          ads.add(new Item(jsonAds.getJSONObject(i)));
        }
      } catch (JSONException e) {
        Logger.error(TAG, "unexpected ad response", e);
        this.callback.onFailed(RalnevanAd.ErrorCode.INTERNAL_ERROR);
        return;
      }
      // An "ads" array that is present but empty is NO_FILL. A missing "ads" key throws above and
      // becomes INTERNAL_ERROR.
      if (ads.isEmpty()) {
        this.callback.onFailed(RalnevanAd.ErrorCode.NO_FILL);
      } else {
        this.callback.onLoaded(ads);
      }
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.error(TAG, "ad request failure due to not connecting to the server: " + throwable.getMessage());
      this.callback.onFailed(RalnevanAd.ErrorCode.NETWORK_ERROR);
    }

    @Override
    public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
      Logger.error(TAG, "ad request failure" + error.getCode() + error.getDescription());
      // Only ErrorMap.SERVER_UNEXPECTED_RESPONSE maps to INTERNAL_ERROR; every other server error
      // code is reported as INVALID_REQUEST.
      this.callback.onFailed(error.getCode() == ErrorMap.SERVER_UNEXPECTED_RESPONSE
          ? RalnevanAd.ErrorCode.INTERNAL_ERROR : RalnevanAd.ErrorCode.INVALID_REQUEST);
    }
  }

  /** Downloads the image off the main thread and sets it on view; a failure leaves view empty. */
  static void loadImage(final String imageUrl, final ImageView view) {
    // A null or empty URL returns before any thread is started, so the view keeps what it shows.
    if (TextUtils.isEmpty(imageUrl)) {
      return;
    }
    // Each call starts a new thread, because the download blocks and must stay off the main
    // thread.
    new Thread(new Runnable() {
      public void run() {
        try {
          InputStream in = new URL(imageUrl).openStream();
          try {
            // decodeStream returns null for data it cannot decode, and that null is still posted,
            // which clears the view.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The view may be touched only on the main thread, so the bitmap is handed over
            // through mainHandler.
            mainHandler.post(new Runnable() {
              public void run() {
                view.setImageBitmap(bitmap);
              }
            });
          } finally {
            // Closing in finally releases the stream even if decoding throws.
            in.close();
          }
        } catch (IOException e) {
          // A malformed URL or a failed download arrives here as an IOException. It is only
          // logged, and no callback reports it.
          Logger.warn(TAG, "cannot load ad image " + imageUrl, e);
        }
      }
    }).start();
  }

  /** Opens the ad's link outside the app. */
  static void open(Context context, Item ad) {
    RalnevanProxyActivity.out(ad.clickUrl, context);
  }
}

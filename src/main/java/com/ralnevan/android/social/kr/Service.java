package com.ralnevan.android.social.kr;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Document pages (terms, legal notices, contact) shown in the dashboard screen.
 */
public final class Service {
  public static interface OnDismissListener {
    public void onDismiss();
  }

  /**
   * Shows the page at path on the web base and calls listener.onDismiss when it closes. The
   * per-game pages are told the app by app_id; the light terms are static pages, loaded as they
   * are.
   */
  public static void showDocument(String path, boolean useLightTOS, final OnDismissListener listener) {
    try {
      String url = ServerConfig.getInstance().getBaseUrl() + path;
      if (!useLightTOS) {
        url += "?app_id=" + ConfigKeyBuilder.getInstance().getAppId();
      }
      com.ralnevan.android.social.common.Service.showDashboard(url,
          new com.ralnevan.android.social.common.Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
              listener.onDismiss();
            }
          });
    } catch (SDKException e) {
      Logger.error("Service", "showDocument() failure.", e);
      listener.onDismiss();
    }
  }
}

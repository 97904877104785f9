package com.ralnevan.android;

import android.content.Context;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * The servers the SDK talks to: the JSON-RPC API host (host[:port]), the base URL of the web pages, that of the
 * upgrade pages and that of the analytics endpoint. ServerMode.PRODUCTION uses the production servers (ServerEnv.Prod),
 * every other mode the sandbox servers (ServerEnv.Dev). Created by ConfigKeyBuilder.initialize; in development the
 * host config of the internal config file replaces any of them (applyHostConfig).
 */
public class ServerConfig {

  public static enum ServerEnv {
    Prod,
    Dev
  }

  private static final String TAG = "ServerConfig";

  private static ServerConfig instance = null;

  private final Context context;
  private final String applicationId;
  private final Region region;
  private final ServerMode serverMode;
  private final ServerEnv serverEnv;

  private String apiHost;
  private String baseUrl;
  private String upgradeBaseUrl;
  private String analyticsBaseUrl;

  private ServerConfig(Context context, String applicationId, Region region, ServerMode serverMode) {
    this.context = context;
    this.applicationId = applicationId;
    this.region = region;
    this.serverMode = serverMode;
    if (serverMode == ServerMode.PRODUCTION) {
      serverEnv = ServerEnv.Prod;
      apiHost = "api.ralnevan.example";
      baseUrl = "https://www.ralnevan.example";
      upgradeBaseUrl = "https://upgrade.ralnevan.example";
      analyticsBaseUrl = "https://pipes.ralnevan.example";
    } else {
      serverEnv = ServerEnv.Dev;
      apiHost = "api.sb.ralnevan.example";
      baseUrl = "https://sb.ralnevan.example";
      upgradeBaseUrl = "https://upgrade.sb.ralnevan.example";
      analyticsBaseUrl = "https://pipes.sb.ralnevan.example";
    }
  }

  static ServerConfig createInstance(Context context, String applicationId, Region region, ServerMode serverMode) {
    instance = new ServerConfig(context.getApplicationContext(), applicationId, region, serverMode);
    return instance;
  }

  public static ServerConfig getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("Ralnevan system is not initialized.");
    }
    return instance;
  }

  /**
   * Replaces the hosts given in the config: "api" (host[:port]), "web", "upgrade" and "analytics" (base URLs).
   * A new analytics URL restarts the analytics reporter on it.
   */
  public synchronized void applyHostConfig(JSONObject hostConfig) {
    apiHost = hostConfig.optString("api", apiHost);
    baseUrl = trimSlash(hostConfig.optString("web", baseUrl));
    upgradeBaseUrl = trimSlash(hostConfig.optString("upgrade", upgradeBaseUrl));
    String analytics = trimSlash(hostConfig.optString("analytics", analyticsBaseUrl));
    if (!analytics.equals(analyticsBaseUrl)) {
      analyticsBaseUrl = analytics;
      if (EventReporter.isInitialized()) {
        EventReporter.createInstance(context, analyticsBaseUrl);
      }
    }
    Logger.debug(TAG, "host config applied: api=" + apiHost + " web=" + baseUrl + " upgrade=" + upgradeBaseUrl
        + " analytics=" + analyticsBaseUrl);
  }

  private static String trimSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public ServerEnv getServerEnv() {
    return serverEnv;
  }

  /**
   * @return host[:port] of the JSON-RPC API, for RequestHelper.buildUrl.
   */
  public synchronized String getApiHost() {
    return apiHost;
  }

  /**
   * @return the base URL of the web pages, without a trailing slash.
   */
  public synchronized String getBaseUrl() {
    return baseUrl;
  }

  public synchronized String getUpgradeBaseUrl() {
    return upgradeBaseUrl;
  }

  public synchronized String getAnalyticsBaseUrl() {
    return analyticsBaseUrl;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public ServerMode getServerMode() {
    return serverMode;
  }

  public Region getRegion() {
    return region;
  }
}

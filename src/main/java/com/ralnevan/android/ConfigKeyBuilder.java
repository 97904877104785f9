package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.ServerConfig.ServerEnv;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.SessionHeartbeat;
import com.ralnevan.android.gcm.RemoteNotificationController;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceLoader;
import com.ralnevan.android.utils.SdkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's configuration and state: what Ralnevan.initialize was given, the device and app identifiers, the
 * registered PlatformListeners and whether initialization has finished. initialize() also sets up the server config,
 * the session, analytics, billing, the login controllers and push (the registration id comes from the app's sender id,
 * string resource gcm_defaultSenderId; RemoteNotification.setRemoteNotificationsEnabled sends it to the server).
 */
public class ConfigKeyBuilder {

  private static final String TAG = "ConfigKeyBuilder";
  private static final String PREFERENCES_NAME = "com.ralnevan.android.ConfigKeyBuilder";
  private static final String DUID_KEY = "duid";

  private static ConfigKeyBuilder instance = null;

  private boolean initializeCalled = false;
  private boolean ready = false;
  private int bucketId = -1;

  private Context context = null;
  private Activity rootActivity = null;
  private String appId = null;
  private MarketCode marketCode = MarketCode.RALNEVAN;
  private String deviceId = null;
  private String duid = null;
  private int appRelease = 0;

  // Each listener once, with the activity that registered it last.
  private final LinkedHashMap<PlatformListener, Activity> platformListeners =
      new LinkedHashMap<PlatformListener, Activity>();

  private ConfigKeyBuilder() {
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  public static void createInstance() {
    instance = new ConfigKeyBuilder();
  }

  /**
   * @return the instance, or null before Ralnevan.initialize.
   */
  public static ConfigKeyBuilder getInstance() {
    return instance;
  }

  /**
   * Builds the key of what is kept per platform server (server mode and region), e.g. the file of the apps that
   * recently signed in, which all apps of the platform on that server share. The key is made of the mode number and
   * the region, so that it is safe in a file name; the app id does not enter it.
   */
  public static String buildKey(String appId, ServerMode serverMode, Region region) {
    return serverMode.toInt() + "." + region.toString();
  }

  /**
   * @return the hardware revision of the device (its device name, e.g. "generic_x86").
   */
  public static String getHardwareRevision() {
    return Build.DEVICE;
  }

  public boolean isInitializeCalled() {
    return initializeCalled;
  }

  public void initialize(Activity activity, String appId, Region region, ServerMode serverMode,
      String consumerKey, String consumerSecret, boolean onLaunch) {
    initializeCalled = true;
    this.context = activity.getApplicationContext();
    this.appId = appId;
    this.marketCode = MarketCode.fromString(ResourceLoader.getString("RalnevanMarketCode"));
    this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    this.duid = loadDuid();
    this.appRelease = loadAppRelease();

    ServerConfig serverConfig = ServerConfig.createInstance(context, appId, region, serverMode);
    SessionInfo.createInstance(new SessionInfo.AppCredentials(consumerKey, consumerSecret));

    EventReporter.createInstance(context, serverConfig.getAnalyticsBaseUrl());
    // Only the production server takes session heartbeats.
    if (serverConfig.getServerEnv() == ServerEnv.Prod) {
      SessionHeartbeat.start(activity);
    }

    GoogleInAppBillingV3Controller.createInstance(context);
    LoginController.createInstance();
    NicknameController.createInstance();
    RemoteNotificationController.createInstance(context, ResourceLoader.getString("gcm_defaultSenderId"));
    RemoteNotificationController.getInstance().requestToken();
    if (onLaunch) {
      LoginController.instance.showSplashScreen(activity);
    }
    Logger.debug(TAG, "initialized: appId=" + appId + " region=" + region + " serverMode=" + serverMode
        + " market=" + marketCode + " bucketId=" + bucketId);
  }

  // A random id made on the first run and kept in the app's preferences.
  private String loadDuid() {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    String id = preferences.getString(DUID_KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(DUID_KEY, id).commit();
    }
    return id;
  }

  private int loadAppRelease() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.error(TAG, "cannot read the app version.", e);
      return 0;
    }
  }

  public void setRootActivity(Activity activity) {
    rootActivity = activity;
  }

  public void finishInitialization() {
    ready = true;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * The bucket of the development config ("BucketID"); -1 when none is given.
   */
  public void setBucketId(int bucketId) {
    this.bucketId = bucketId;
  }

  public int getBucketId() {
    return bucketId;
  }

  /**
   * Adding a listener that is already registered only records the new activity, so it is not called twice.
   */
  public void addPlatformListener(Activity activity, PlatformListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (platformListeners) {
      platformListeners.put(listener, activity);
    }
  }

  public void removePlatformListener(Activity activity, PlatformListener listener) {
    synchronized (platformListeners) {
      platformListeners.remove(listener);
    }
  }

  /**
   * @return a copy of the registered listeners, in the order they were added.
   */
  public List<PlatformListener> getPlatformListeners() {
    synchronized (platformListeners) {
      return new ArrayList<PlatformListener>(platformListeners.keySet());
    }
  }

  public void onCreate(Activity activity) {
    // Nothing to do before the activity resumes.
  }

  public void onStart(Activity activity) {
    // The heartbeat starts on resume.
  }

  public void onResume(Activity activity) {
    SessionHeartbeat heartbeat = SessionHeartbeat.getInstance();
    if (heartbeat != null) {
      heartbeat.startHeartbeat();
    }
  }

  public void onPause(Activity activity) {
    SessionHeartbeat heartbeat = SessionHeartbeat.getInstance();
    if (heartbeat != null) {
      heartbeat.flush();
    }
  }

  public void onStop(Activity activity) {
    // Analytics were flushed in onPause.
  }

  public void onRestart(Activity activity) {
    // The heartbeat starts again on resume.
  }

  /**
   * Forgets the listeners that the destroyed activity registered. When the root activity goes, what analytics
   * still hold is sent.
   */
  public void onDestroy(Activity activity) {
    synchronized (platformListeners) {
      Iterator<Map.Entry<PlatformListener, Activity>> entries = platformListeners.entrySet().iterator();
      while (entries.hasNext()) {
        if (entries.next().getValue() == activity) {
          entries.remove();
        }
      }
    }
    if (rootActivity == activity) {
      rootActivity = null;
      if (EventReporter.isInitialized()) {
        EventReporter.getInstance().flush();
      }
    }
  }

  public MarketCode getMarketCode() {
    return marketCode;
  }

  /**
   * The same as getMarketCode().
   */
  public MarketCode getMarket() {
    return getMarketCode();
  }

  public String getSdkVersion() {
    return SdkInfo.getSdkVersion();
  }

  /**
   * @return the ANDROID_ID of the device.
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @return the package name of the app.
   */
  public String getBundleIdentifier() {
    return context.getPackageName();
  }

  /**
   * @return the id of this install of the app on this device; the server keeps the login session under it.
   */
  public String getDuid() {
    return duid;
  }

  /**
   * @return the app as analytics and the device token name it (its platform app id).
   */
  public String getAppSku() {
    return appId;
  }

  /**
   * @return the version code of the app.
   */
  public int getAppRelease() {
    return appRelease;
  }

  public String getAppId() {
    return appId;
  }
}

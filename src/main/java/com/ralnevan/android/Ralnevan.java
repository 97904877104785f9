package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.ad.advertisingid.AdvertisingIdHelper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceLoader;
import com.ralnevan.android.utils.SdkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ralnevan {
  
  /**
   * Region code. Currently only JP is defined.
   * 
   * @see ServerMode
   */
  public static enum Region {
    /** Japan */
    JP;
    
    public static Region fromInt(int value) {
      Region[] regions = Region.values();
      for (Region r : regions) {
        if (value == r.ordinal()) return r;
      }
      Logger.error("Ralnevan", "unknown region:" + value);
      return JP;
    }
    
    public static Region fromString(String value) {
      Region[] regions = Region.values();
      for (Region r : regions) {
        if (value.equals(r.toString())) return r;
      }
      Logger.error("Ralnevan", "unknown region:" + value);
      return JP;
    }
    
    @Override
    public String toString() {
      switch (this) {
      case JP: return "JP";
      }
      return "JP";
    }
  };
  
  /**
   * Server mode code.
   * 
   * @see Region
   */
  public static enum ServerMode {
    /** Sandbox mode */
    SANDBOX,
    /** Production mode */
    PRODUCTION,
    
    UNKNOWN,
    RESERVED0,
    RESERVED1,
    RESERVED2,
    RESERVED3,
    RESERVED4,
    RESERVED5,
    RESERVED6;
    
    public static ServerMode fromInt(int value) {
      if (value == SANDBOX.ordinal()) {
        return SANDBOX;
      } else if (value == PRODUCTION.ordinal()) {
        return PRODUCTION;
      } else if (value == RESERVED0.ordinal() - 1) {
        return RESERVED0;
      } else if (value == RESERVED1.ordinal() - 1) {
        return RESERVED1;
      } else if (value == RESERVED2.ordinal() - 1) {
        return RESERVED2;
      } else if (value == RESERVED3.ordinal() - 1) {
        return RESERVED3;
      } else if (value == RESERVED4.ordinal() - 1) {
        return RESERVED4;
      } else if (value == RESERVED5.ordinal() - 1) {
        return RESERVED5;
      } else if (value == RESERVED6.ordinal() - 1) {
        return RESERVED6;
      }
      // unknown
      Logger.warn("Ralnevan", "unknown server mode:" + Integer.toString(value));
      return UNKNOWN;
    }
    
    public int toInt() {
      switch (this) {
      case SANDBOX: return 0;
      case PRODUCTION: return 1;
      case RESERVED0: return 2;
      case RESERVED1: return 3;
      case RESERVED2: return 4;
      case RESERVED3: return 5;
      case RESERVED4: return 6;
      case RESERVED5: return 7;
      case RESERVED6: return 8;
      }
      return -1;
    }
  };

  /**
   * Marketplace indicator used for purchase purposes. "ralnevan" is used by default.
   * 
   */
  public static enum MarketCode {
    /** Ralnevan */
    RALNEVAN,
    /** Google Android Market */
    GOOGLE_ANDROID_MARKET;
    
    public static MarketCode fromString(String code) {
      if (code == null || code.trim().length() == 0) {
        return RALNEVAN;
      } else {
        String normalizedCode = code.trim().toLowerCase(Locale.US);
        if (normalizedCode.equals("amkt")) {
          return GOOGLE_ANDROID_MARKET;
        } else if (normalizedCode.equals("mbga")) {
          return RALNEVAN;
        } else {
          Logger.warn("Ralnevan", "unknown market code:" + code);
          return RALNEVAN;
        }
      }
    }
    
    @Override
    public String toString() {
      switch (this) {
      case RALNEVAN: return "mbga";
      case GOOGLE_ANDROID_MARKET: return "amkt";
      }
      return "mbga";
    }
    
    public String toShortString() {
      switch (this) {
      case RALNEVAN: return "dena";
      case GOOGLE_ANDROID_MARKET: return "am";
      }
      return "dena";
    }
  };
  
  /**
   * 
   * PlatformListener is the interface for registering a class that implements it with the Ralnevan library by calling 
   * Ralnevan.addPlatformListener(). Once the library recognizes it, PlatformListener receives a notification on the 
   * result of Ralnevan.showLoginDialog(). The notifications received are: when the login succeeded → onLoginComplete(token), 
   * when the login failed → onLoginError(error), when the login was canceled → onLoginCancel.
   *
   * @see Ralnevan#addPlatformListener(Activity, PlatformListener)
   * @see Ralnevan#removePlatformListener(Activity, PlatformListener)
   */
  public interface PlatformListener {
    /**
     * This method will be called once the login has succeeded.
     * 
     * @param token The login token.
     */
    void onLoginComplete(String token);
    /**
     * This method will be called once the login failed.
     * 
     * @param e An error occurred.
     */
    void onLoginError(Error e);
    /**
     * This method will be called once the login was canceled.
     */
    void onLoginCancel();
    /**
     * This method will be called when splash screen finished.
     */
    void onSplashComplete();
    /**
     * This method will be called when login is required.
     */
    public void onLoginRequired();
  }

  public interface OnLogoutComplete {
    void onSuccess();
    void onCancel();
  }

  public static enum TargetUserGrade {
    DEFAULT,
    GRADE2,
    GRADE3;

    @Override
    public String toString() {
      String ret = "";

      switch(this) {
        case DEFAULT:
        case GRADE3:
          ret = "3";
          break;
        case GRADE2:
          ret = "2";
          break;
        default:
          Logger.error("Ralnevan", "unknown grade:" + this);
          ret = "3";
          break;
      }

      return ret;
    }
  }

  public static interface OnUpgradeDialogComplete {
    void onDismiss();
  }

  public interface OnNicknameRegistrationComplete {
    void onSuccess(boolean succeeded);
  }

  /**
  * Return valid MarketCode for this app.
  *
  * @return MarketCode
  * @see MarketCode
  */
  public static MarketCode getMarketCode() {
    if (!ConfigKeyBuilder.isInitialized()) {
      Logger.warn("Ralnevan", "getMarketCode()", new SDKException("Ralnevan system is not initialized."));
      return null;
    }
    return ConfigKeyBuilder.getInstance().getMarketCode();
  }

  /**
   * Return current SDK version.
   * @return current SDK version
   */
  public static String getSdkVersion() {
    if (!ConfigKeyBuilder.isInitialized()) {
      Logger.warn("Ralnevan", "getSdkVersion()", new SDKException("Ralnevan system is not initialized."));
      return null;
    }
    return ConfigKeyBuilder.getInstance().getSdkVersion();
  }
  
  /**
   * Execute Ralnevan to store the Activity instance(s) that will work with Ralnevan to
   * internally be used for callback or WebUIActivity.
   *
   * @param activity Activity instance in which Ralnevan resides.
   */
  public static void pushActivity(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "pushActivity()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    // store the activity to be accessed when needed
    ActivityStorage.getInstance().setActivity(activity);
  }
  
  /**
   * popActivity does not do anything in this version.
   *
   * @param activity An Activity instance that this application is using.
   */
  public static void popActivity(Activity activity) {
    
  }
  
  /**
   * Get the Activity instance that the Ralnevan library recognizes as running on top, to be used by some functions.
   *
   * @return Activity that the Ralnevan library recognizes as running on top.
   */
  public static Context getCurrentActivity() {
    if(!ActivityStorage.isInitialized()) {
      Logger.warn("Ralnevan", "getCurrentActivity()", new SDKException("Ralnevan system is not initialized."));
      return null;
    }
    return ActivityStorage.getInstance().getCurrentActivity();
  }

  /**
   * Set the Activity instance that the Ralnevan library recognizes as being on top, to be used by some functions.
   * <p>
   * Caution: If the library is not initialized you cannot call this function.
   * It does not effect anything.
   *
   * @param activity Activity to be recognized as running on top.
   */
  public static void setCurrentActivity(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "setCurrentActivity()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().setActivity(activity);
  }

  /**
   * This function is deprecated.  This function is no longer necessary.
   * @deprecated
   */
  public static void registerResources(int resIdSplash, int resIdCloseButton,
      int resIdCoinBlue, int resIdCoinWhite) {
    Logger.warn("Ralnevan", "Ralnevan.registerResoures() was deprecated sinse SDK version 1.4.2.  This function is no longer necessary.");
  }

  /**
   * Initialize the Ralnevan library.
   * This function is to be called only once during the startup screen into the application.
   *
   * @param region Region code.
   * @param serverMode Server mode code.
   * @param consumerKey Consumer keys from Ralnevan.
   * @param consumerSecret Consumer security tokens from Ralnevan.
   * @param appId App ID from Ralnevan.
   * @param activity The first Activity instance that will be called by Ralnevan.
   * 
   * @see Region
   * @see ServerMode
   */
  public static void initialize(Region region, ServerMode serverMode,
      String consumerKey, String consumerSecret, String appId, Activity activity) {
    initialize(region, serverMode, consumerKey, consumerSecret, appId, activity, true);
  }

  public static void initialize(Region region, ServerMode serverMode,
      String consumerKey, String consumerSecret, String appId, Activity activity, boolean onLaunch) {
    if (ConfigKeyBuilder.isInitialized() && ConfigKeyBuilder.getInstance().isInitializeCalled()) {
      // initialize() was already called before.
      Logger.warn("Ralnevan", "You cannot call Ralnevan.initialize() twice.");
    }
    ConfigKeyBuilder.createInstance();
    // Load development config
    // Development config is used only for internal
    JSONObject developmentConfig = loadInternalConfig();
    applyDebugConfig(developmentConfig);
    Logger.debug("Ralnevan", "developmentConfig:" + developmentConfig);

    // Init Ralnevan activity manager
    ActivityStorage.createInstance();
    // set first activity.
    pushActivity(activity);

    // Create the cookie sync manager.
    CookieSyncManager.createInstance(activity.getApplication()
        .getApplicationContext());
    CallbackRegistry.createInstance();
    
    // initialize sdk information
    SdkInfo.initialize();
    
    ConfigKeyBuilder.getInstance().initialize(activity, appId, region, serverMode, consumerKey, consumerSecret, onLaunch);
		
    ConfigKeyBuilder.getInstance().setRootActivity(activity);

    ResourceLoader.initialize();

    loadHostConfig(region, serverMode, developmentConfig);

    NotificationCenter.initialize();
    ConfigKeyBuilder.getInstance().finishInitialization();
  }
  
  /**
   * This method has no effect.
   * 
   * @deprecated
   */
  public static void tick() {
  }

  /**
   * This function is deprecated.  it does nothing.
   * @deprecated
   */
  public static void registerTick() {
    Logger.warn("Ralnevan", "As of version 1.4.4, Ralnevan.registerTick() was deprecated.  This function is no longer supported.");
  }

  /**
   * This method register a PlatformListener with the Ralnevan library so that it can be notified on what is happening during
   * authorization.  Either the onLoginComplete(token), onLoginError(error), or onLoginCancel() callbacks will be
   * called. Remove the listener with removePlatformListener(Activity activity, PlatformListener
   * listener) once authorization is finished.
   * 
   * @param activity Activity which called this method.
   * @param platformListener PlatformListener to be added.
   * @see PlatformListener#onLoginComplete(String)
   * @see PlatformListener#onLoginError(Error)
   * @see PlatformListener#onLoginCancel()
   */
  public static void addPlatformListener(Activity activity, PlatformListener platformListener) {
    if(!ConfigKeyBuilder.isInitialized()) {
      Logger.error("Ralnevan", "addPlatformListener()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ConfigKeyBuilder.getInstance().addPlatformListener(activity, platformListener);
  }
  
  /**
   * This method removes from the Ralnevan library the PlatformListener registered using addPlatformListener(Activity activity,
   * PlatformListener platformListener).
   * 
   * @param activity Activity which called this method.
   * @param platformListener PlatformListener to be removed.
   * @see #addPlatformListener(Activity, PlatformListener)
   */
  public static void removePlatformListener(Activity activity, PlatformListener platformListener) {
    if(!ConfigKeyBuilder.isInitialized()) {
      Logger.error("Ralnevan", "removePlatformListener()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ConfigKeyBuilder.getInstance().removePlatformListener(activity, platformListener);
  }

  /**
   * This method checks the login status.
   */
  public static void checkLoginStatus() {
    if(!ActivityStorage.isInitialized()) {
      throw new IllegalStateException("Ralnevan system is not initialized");
    }

    // get the activity we need to run on
    final Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
    if(currentActivity == null) {
      Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.");
      return;
    }

    AdvertisingIdHelper.requestAdId(currentActivity, new AdvertisingIdHelper.OnAdIdListener() {

      @Override
      public void onAdIdReceived(String aaid) {
        Logger.debug("Ralnevan", "getAdvertisingInfo for checkLoginStatus");
        currentActivity.runOnUiThread(new Runnable() {
          
          @Override
          public void run() {
            try {
              LoginController.getInstance().checkLoginStatus();
            } catch(SDKException e) {
              Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.", e);
            }
          }
          
        });
      }
    });
  }

  public static void showLoginDialog() {
    showLoginDialog(false);
  }

  public static void showLoginDialog(boolean sso) {
    try {
      LoginController.getInstance().showLoginDialog(sso);
    } catch(SDKException e) {
      Logger.error("Ralnevan", "showLoginDialog() failure.", e);
    }
  }

  public static void showLogoutDialog(OnLogoutComplete callback) {
    if (!isReady()) {
      Logger.error("Ralnevan", "Ralnevan system is not ready.");
      if (callback != null) {
        callback.onCancel();
      }
      return;
    }
    logout(callback);
  }

  private static void logout(OnLogoutComplete callback) {
    try {
      LoginController.getInstance().showLogoutDialog(callback);
    } catch(SDKException e) {
      Logger.error("Ralnevan", "Ralnevan logout failure.", e);
      if (callback != null) {
        callback.onCancel();
      }
    }
  }

  /**
   * Hides the splash screen into the application.
   * 
   * @see #initialize(Region, ServerMode, String, String, String, Activity)
   */
  public static void hideSplashScreen() {
   try {
     LoginController.getInstance().hideSplashScreen();
   } catch (SDKException e) {
     Logger.error("Ralnevan", "Ralnevan.hideSplashScreen failure.", e);
   }
  }

  /**
   * Wrapper for onCreate().
   *
   * @param activity Activity instance created by the application.
   */
  public static void onCreate(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onCreate()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onCreate(activity);
    ConfigKeyBuilder.getInstance().onCreate(activity);
  }

  /**
   * Wrapper for onStart().
   *
   * @param activity Activity instance executed by the application.
   * @see #pushActivity(Activity)
   */
  public static void onStart(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onStart()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onStart(activity);
    ConfigKeyBuilder.getInstance().onStart(activity);
  }
  
  /**
   * Wrapper for onPause().
   *
   * @param activity Activity instance suspended by the application.
   * @see #pushActivity(Activity)
   */
  public static void onPause(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onPause()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onPause(activity);
    
    ConfigKeyBuilder.getInstance().onPause(activity);

    try {
      LoginController.getInstance().onPause();
      NicknameController.getInstance().onPause();
    } catch (SDKException e) {
      Logger.error("Ralnevan", "Ralnevan.onPause() failure.", e);
    }
  }

  /**
   * Wrapper for onResume(). The resumed Activity becomes the current Ralnevan Activity.
   *
   * @param activity Activity instance restarted by the application.
   * @see #setCurrentActivity(Activity)
   * @see #pushActivity(Activity)
   */
  public static void onResume(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onResume()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onResume(activity);
    Ralnevan.setCurrentActivity(activity);
    
    ConfigKeyBuilder.getInstance().onResume(activity);
  }
  
  /**
   * Wrapper for onStop().
   *
   * @param activity Activity instance suspended by the application.
   */
  public static void onStop(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onStop()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onStop(activity);

    ConfigKeyBuilder.getInstance().onStop(activity);
  }
  
  /**
   * Wrapper for onRestart().
   *
   * @param activity Activity instance restarted by the application.
   */
  public static void onRestart(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onRestart()", new SDKException("Ralnevan system is not initialized."));
      return;
    }
    ActivityStorage.getInstance().onRestart(activity);
    ConfigKeyBuilder.getInstance().onRestart(activity);
  }
  
  /**
   * Wrapper for onDestroy().
   *
   * @param activity Activity instance being terminated by the application.
   */
  public static void onDestroy(Activity activity) {
    if(!ActivityStorage.isInitialized()) {
      Logger.error("Ralnevan", "onDestroy()", new SDKException("Ralnevan system is not initialized."));
      return;
    }

    if (GoogleInAppBillingV3Controller.isInitialized()) {
      GoogleInAppBillingV3Controller.getInstance().dispose();
    }

    ActivityStorage.getInstance().onDestroy(activity);

    ConfigKeyBuilder.getInstance().onDestroy(activity);
  }
  
  /**
   * Check whether the Ralnevan system is ready.
   *
   * @return true if the Ralnevan system is ready, false if not yet.
   */
  public static boolean isReady() {
    return ConfigKeyBuilder.isInitialized() && ConfigKeyBuilder.getInstance().isReady();
  }

  /**
   * @return true if the root activity is paused.
   */
  public static boolean isRootActivityPaused() {
    return ! ActivityStorage.getInstance().isRootActivityResumed();
  }

  private static boolean hasDebugFlagFile() {
    String flagFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";

    File f = new File(flagFile);

    return f.exists();
  }

  public static JSONObject loadInternalConfig() {
    // internal config file path
    String flagFile = Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/.ralnevan.debug.internal.json";
    File f = new File(flagFile);
    if (f.exists() == false) {
      Logger.debug("Ralnevan", "internal config file not found");
      return null;
    }

    StringBuffer sb = new StringBuffer();
    BufferedReader bfReader = null;
    try {
      bfReader = new BufferedReader(new FileReader(flagFile));
      while (bfReader.ready()) {
        sb.append(bfReader.readLine());
      }
    } catch (FileNotFoundException e1) {
      Logger.debug("Ralnevan", "file read error:", e1);
    } catch (IOException e2) {
      Logger.debug("Ralnevan", "file read error:", e2);
    } finally {
      if (bfReader != null) {
        try {
          bfReader.close();
        } catch (IOException e3) {
          Logger.debug("Ralnevan", "file read error:", e3);
        }
      }
    }

    JSONObject config = null;
    try {
      config = new JSONObject(sb.toString());
    } catch (JSONException e) {
      Logger.error("Ralnevan", "json serialize error:", e);
    }
    return config;
  }

  private static void loadHostConfig(Region region, ServerMode serverMode, JSONObject developmentConfig) {
    if (serverMode == ServerMode.PRODUCTION) {
      Logger.debug("Ralnevan", "loadHostConfigForDevelopment skiped.  servermode is mismatch:"
          + serverMode);
      return;
    }

    if (developmentConfig == null) {
      Logger.debug("Ralnevan", "Internal development config not found.");
      return;
    }
    try {
      JSONObject regionConfig = developmentConfig.getJSONObject("regions");
      JSONObject regionObject = regionConfig.getJSONObject(region.toString());
      JSONObject hostConfig = regionObject.getJSONObject("hostConfig");
      try {
        ServerConfig.getInstance().applyHostConfig(hostConfig);
      } catch (SDKException e) {
        Logger.error("Ralnevan", "ServerConfig is not initialized.", e);
      }
    } catch (JSONException e) {
      Logger.debug("Ralnevan", "loadHostConfigForDevelopment does not complete:", e);
    }
  }

  private static void applyDebugConfig(JSONObject developmentConfig) {
    if (SdkInfo.isDebugBuild()) {
      if (developmentConfig == null) {
        // there is no internal configure file.
        if (Ralnevan.hasDebugFlagFile()) {
          Logger.setDebugLogEnabled(true);
        }
      } else {
        Logger.setDebugLogEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
        Logger.setVerboseLogEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
      }

    } else if (Ralnevan.hasDebugFlagFile()) {
      // you can enable debug log on release build if exsits flag file.
      Logger.setDebugLogEnabled(true);
    }

    // apply the bucket id from the development config
    if (developmentConfig != null) {
      try {
        int bucketId = developmentConfig.getInt("BucketID");
        ConfigKeyBuilder.getInstance().setBucketId(bucketId);
      } catch (JSONException e) {
        // BucketID is optional
      }
    }
  }

  /**
  * Open the user upgrade dialog.
  *
  * @param targetGrade {TargetUserGrade} NOT NULL. The grade to upgrade the user to.
  * @param callback called when the dialog is dismissed
  */
  public static void openUpgradeDialog(TargetUserGrade targetGrade, OnUpgradeDialogComplete callback) {
    if (targetGrade == null) {
      Logger.error("Ralnevan", "Target user grade is empty");
      if (callback != null) {
        callback.onDismiss();
      } else {
        Logger.error("Ralnevan", "callback is empty");
      }
      return;
    }
    int callbackId = CallbackRegistry.getInstance().push(callback);
    Logger.verbose("Ralnevan", "Now callback " + Integer.toString(callbackId) + " is pushed");
    PartialViewController viewController = PartialViewController.getInstance();
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("targetGrade", targetGrade);
    try {
      viewController.show(PartialViewController.PartialViewType.UpgradeUser, callbackId, data);
    } catch (SDKException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onDismiss();
      }
    }
  }
  
  public static void showNicknameRegistrationDialog(String defaultNickname, OnNicknameRegistrationComplete callback) {
    try {
      NicknameController.getInstance().showNicknameRegistrationDialog(defaultNickname, callback);
    } catch(SDKException e) {
      Logger.error("Ralnevan", "showNicknameRegistrationDialog() failure.", e);
    }
  }

}

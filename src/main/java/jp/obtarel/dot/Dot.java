/*
 * Hosts the game as an Android activity. Its static block loads the native libraries, and onCreate
 * sets up phone-state tracking, duplicate-launch detection, an OpenGL ES 2.0 check, cookies and a
 * black root FrameLayout. onStart then asks for READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE before
 * anything boots. Once both are granted, showSplash lays the splash over the hidden GL surface and
 * calls DotBootController.bootGame; hideAndUnloadGameSplash later removes the splash and turns GL
 * drawing back on. The lifecycle callbacks forward to the boot controller, the platform proxy and
 * the bridges, and report foreground and background to the page in the shared gameViewController's
 * WebView.
 */
package jp.obtarel.dot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.fox.Fox;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformTrackingReceiver;

import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Implements the Cocos2dxHelper listener, so the engine's dialog, edit box and GL-thread requests
 * land here. It also implements the support-library permission callback, so
 * onRequestPermissionsResult receives the runtime permission answers.
 */
@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "Dot";
    public static final boolean INTERNAL_BUILD = false;
    // Used when no hardware acceleration choice has been stored, so acceleration is on by default
    // unless AppConfig turns it off.
    private static final boolean DEFAULT_HARDWAREPREF = true;
    // Key in the private "boot" SharedPreferences file that holds the user's hardware acceleration
    // choice.
    private static final String USEHARDWAREACCELERATION_STORAGE_KEY = "currentHardwarePrefKey";

    // Put as an extra on the app-details settings intent, which is sent with startActivity rather
    // than startActivityForResult, so no result comes back under this code.
    static final int REQUEST_SETTINGS = 2;
    // Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult.
    static final int REQUEST_PERMISSIONS_CODE = 1;

    // Request codes for activities started with startActivityForResult. onActivityResult switches
    // on them only after PlatformProxy declines the result.
    private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;
    private static final int WEB_BROWSER_REQUEST_CODE = 8008;

    // ===========================================================
    // Fields
    // ===========================================================
    private static Dot appController;
    // Static and shared with other classes; cleared in onDestroy. The lifecycle methods here check
    // it for null before use, because the game view only exists after boot.
    public static GameViewController gameViewController = null;

    // Static, so the last URL-scheme query outlives the activity instance. Created lazily by
    // handleIntentFromProxyActivity and read through getUrlschemeInfo.
    private static UrlschemeInfo urlschemeInfo = null;

    // Read by the static initializer to decide whether the extra native library is loaded.
    private static boolean isEnableDeAL = false;

    // Set at the start of onCreate; the permission checks and dialogs use it as their context.
    public static Activity currentActivity = null;

    // Black FrameLayout that onCreate sets as the content view; the splash view is added to it and
    // removed from it.
    public ViewGroup rootView = null;
    public GameSplashScreen gameSplash = null;

    // Registered for ACTION_USER_PRESENT when onResume finds the screen locked, and unregisters
    // itself when first delivered.
    private UnLockReceiver receiver = new UnLockReceiver();

    private final Handler handler = new Handler();
    // Keeps onCreate from handling the remote-notification intent more than once per instance.
    private boolean started = false;

    // Receives edit-box requests from showEditTextDialog. It is created in onCreate, so those
    // requests must not come in before then.
    private Cocos2dxHandler mHandler = null;

    // バックグラウンド判定
    private boolean isPaused = false;

    // Set from outside through setWasSentToOS. handleIntent reads it to label a notification as
    // arriving in the background or while not running.
    private boolean wasSentToOS = false;

    // リモート通知からの復帰に対応
    private RemoteNotificationInfo notificationInfo = null;

    // follows are for OnCallStateListener
    private boolean callState = false;

    // Makes showSplash run once per instance, even though both onStart and the permission result
    // can call it.
    private boolean isSplashShown = false;
    // True while the explanation dialog or the system permission prompt is pending, so repeated
    // onStart calls don't stack dialogs. Cleared in onRequestPermissionsResult.
    private boolean isRequestPermissionsShown = false;

    // Implemented in the native game library loaded by the static block.
    private static native void purgeCachedData();

    // ===========================================================
    // Static
    // ===========================================================
    static {
        /*
         * load platform library
         */
        PlatformProxy.loadLibrary();
        // Runs once at class load. The extra library loads only when the static flag is true; the
        // game library always loads last. A library that can't be found makes System.loadLibrary
        // throw UnsatisfiedLinkError, and class initialization then fails.
        if (isEnableDeAL == true) {
            System.loadLibrary("deal");
        }
        // Holds the native methods declared in this class, such as setContentPath and showGL.
        System.loadLibrary("game");
    }

    // Carries a remote notification's status ("background" or "notrunning") and its "extras"
    // string. handleIntent fills it in, and getRemoteNotificationInfo hands it out.
    public class RemoteNotificationInfo {
        String status = "";
        String extras = "";
    }

    // Passes the client content directory and the server static content URL to native code; called
    // through setContentDirectoryPath.
    private native static void setContentPath(String path, String serverPath);

    // Holds the query string that handleIntentFromProxyActivity reads from the "getquery" extra.
    public class UrlschemeInfo {
        static final String queryAccessKey = "getquery";
        String query = "";
    }

    // Resumes the Cocos2d-x engine once the user unlocks the screen, in the case where onResume
    // held it back.
    private class UnLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregistering first makes the receiver fire once per registration. The catch
                // absorbs the IllegalArgumentException that is thrown when the receiver is no
                // longer registered.
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }

            DotBootController.resumeCocos2dx();
        }
    }

    // Get Application Resource Integer(ID)
    private int getResourceStringId(String id) {
        // Looks up a string resource by name at runtime. It returns 0 when no such resource
        // exists, and getString(0) would then throw Resources.NotFoundException.
        return getResources().getIdentifier(id, "string", getPackageName());
    }

    // Returns null if the icon can't be loaded; callers pass the result straight to setIcon.
    public static Drawable getGameIcon(Activity activity) {
        Drawable icon = null;
        try {
            icon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
        } catch (Exception nof) {
        }
        return icon;
    }

    // Used after a refusal when the system won't show its rationale again. It explains which
    // permission is missing and offers this app's system settings page. It does nothing if both
    // permissions are already granted.
    private void startApplicationSettings() {
        boolean hasPhoneStatePermission = ContextCompat.checkSelfPermission(currentActivity,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(currentActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPhoneStatePermission || !hasWriteExternalStoragePermission) {
            Log.i(TAG, "requestPermissions: hasPhoneStatePermission=" + hasPhoneStatePermission);
            Log.i(TAG, "requestPermissions: hasWriteExternalStoragePermission="
                    + hasWriteExternalStoragePermission);
            AlertDialog.Builder alertDialog;
            // Uses the light device theme on API 14 and up, the holo light theme on API 11 to 13,
            // and the default theme below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                alertDialog = new AlertDialog.Builder(
                        currentActivity,
                        android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                alertDialog = new AlertDialog.Builder(
                        currentActivity,
                        android.app.AlertDialog.THEME_HOLO_LIGHT);
            } else {
                alertDialog = new AlertDialog.Builder(currentActivity);
            }
            alertDialog.setTitle(getString(getResourceStringId("permission_denied_dialog_title")));
            // The message names both permissions, only phone state, or otherwise only storage,
            // matching which checks failed.
            if (!hasPhoneStatePermission && !hasWriteExternalStoragePermission) {
                alertDialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_all")));
            } else if (!hasPhoneStatePermission) {
                alertDialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_contacts")));
            } else {
                alertDialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_storage")));
            }
            alertDialog.setIcon(getGameIcon(this));
            alertDialog.setNeutralButton(getString(getResourceStringId("permission_denied_dialog_button_label")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details screen in system settings so the user can grant the
                    // permission by hand. The dialog is not cancelable, so this button is its only
                    // way out.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.putExtra("requestCode", REQUEST_SETTINGS);
                    startActivity(intent);
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    // Check Permission(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE)
    private boolean requestPermissions() {
        // Returns true only when both permissions are already granted, after starting the splash
        // and the boot. Returns false when it shows the explanation dialog, or when an earlier
        // request is still pending.
        boolean result = false;
        if (!isRequestPermissionsShown) {
            boolean hasPhoneStatePermission = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            // With both permissions granted the boot path starts at once; showSplash's own flag
            // keeps repeated calls from booting twice.
            if (hasPhoneStatePermission && hasWriteExternalStoragePermission) {
                showSplash();
                result = true;
            } else {
                Log.i(TAG, "requestPermissions: hasPhoneStatePermission=" + hasPhoneStatePermission);
                Log.i(TAG, "requestPermissions: hasWriteExternalStoragePermission=" + hasWriteExternalStoragePermission);
                AlertDialog.Builder alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    alertDialog = new AlertDialog.Builder(
                            currentActivity,
                            android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    alertDialog = new AlertDialog.Builder(
                            currentActivity,
                            android.app.AlertDialog.THEME_HOLO_LIGHT);
                } else {
                    alertDialog = new AlertDialog.Builder(currentActivity);
                }
                alertDialog.setTitle(getString(getResourceStringId("pre_permission_request_dialog_title")));
                if (!hasPhoneStatePermission && !hasWriteExternalStoragePermission) {
                    alertDialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_all")));
                } else if (!hasPhoneStatePermission) {
                    alertDialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_contacts")));
                } else {
                    alertDialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_storage")));
                }
                alertDialog.setIcon(getGameIcon(this));
                alertDialog.setNeutralButton(getString(getResourceStringId("pre_permission_request_dialog_button_label")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] requestingPermissions;
                        // Asks only for the missing permissions. For example, with phone state
                        // granted and storage denied, the array holds WRITE_EXTERNAL_STORAGE
                        // alone. The answer arrives in onRequestPermissionsResult under
                        // REQUEST_PERMISSIONS_CODE.
                        if (!hasPhoneStatePermission && !hasWriteExternalStoragePermission) {
                            requestingPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        } else if (!hasPhoneStatePermission) {
                            requestingPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                        } else {
                            requestingPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        }
                        ActivityCompat.requestPermissions(currentActivity, requestingPermissions, REQUEST_PERMISSIONS_CODE);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
                // Set after show so that a later onStart doesn't open a second dialog while this
                // one or the system prompt is up.
                isRequestPermissionsShown = true;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Cleared first so that the requestPermissions call below can show its dialog again.
        isRequestPermissionsShown = false;
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                boolean isAllPermissionsGranted = true;
                // Any single denial fails the whole request. An empty grantResults array leaves
                // the flag true, so it takes the granted path.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllPermissionsGranted = false;
                        break;
                    }
                }
                if (isAllPermissionsGranted) {
                    // All requested permissions granted
                    showSplash();
                } else {
                    // Only the rationale for READ_PHONE_STATE is checked. If the system would
                    // still explain it, the explanation dialog is shown again; otherwise the user
                    // is sent toward settings.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.READ_PHONE_STATE);
                    if (showRationale) {
                        // Should we show an explanation?
                        requestPermissions();
                    } else {
                        startApplicationSettings();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Runs once per activity instance. It builds the splash sized from the boot controller's
    // autofit frame, hides GL, adds the splash view, fixes the boot mode and then starts booting
    // the game.
    private void showSplash() {
        if (!isSplashShown) {
            isSplashShown = true;
            gameSplash = new GameSplashScreen(this, DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));
            gameSplash.loadBackground("game_splash.png");
            gameSplash.showProgressView();
            showGameSplash();
            // start game
            AppConfig.setBootMode("production_dot_aws");
            // The boot mode is set before bootGame so the boot controller sees it. This path uses
            // a fixed mode, not a choice from the selector.
            DotBootController.bootGame(getAppController());
        }
    }

    // Later steps rely on this order. currentActivity and appController are set before anything
    // reads them. The early exits (local notification, duplicate launch, no OpenGL ES 2.0) each
    // finish and return before the view is built. AppConfig.init runs before
    // getHardwareAccelerationSetting reads it.
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "onCreate called");
        }

        super.onCreate(savedInstanceState);

        currentActivity = this;

        // fox.
        Fox.create(this);

        // callState becomes true when the listener reports idle and false on ringing or off-hook;
        // onPause also resets it to false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        PhoneStateListener listener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = true;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = false;
                        break;
                }
            }
        };
        // The listener stays registered for the life of the activity; in this class it is removed
        // only on the duplicate-launch exit below.
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        appController = this;

        /*
         * ログ出力切り替え
         */
        Log.setDebugLogFlag(Log.printLocation.printLog_None);

        // Turns on the reporting helper only when its static switch is set, passing an ID read
        // from the app metadata.
        if (DotCrittercism.useCrittercism) {
            DotCrittercism.enable(this.getApplicationContext(), MetaDataUtils.getAppMetaData(this).getString("crittercismAppID"));
        }
        DotCrittercism.enterFunction();

        mHandler = new Cocos2dxHandler(this);

        // The platform requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PlatformTrackingReceiver.onCreate(this);

        /*
         * ローカル通知を受け取っていた場合は、それにあった処理を行う
         */
        if (LocalNotificationReceiver.fromOnCreate(this)) {
            // When the local-notification handler says it has dealt with this launch, the activity
            // finishes without building anything.
            DotCrittercism.Log.i("Dot", "Finish LocalNotificationReceiver.fromOnCreate");
            finish();
            return;
        }

        // Reads any URL-scheme query from the launch intent before the duplicate check. The field
        // is static, so the query is kept even if this instance then finishes.
        handleIntentFromProxyActivity(getIntent());

        // 二重起動検出の準備
        ActivityManager mActiviyManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this app's own process entry by package name; the first match ends the loop.
        List<ActivityManager.RunningAppProcessInfo> processList = mActiviyManager.getRunningAppProcesses();
        String packageName = getPackageName();
        Iterator<ActivityManager.RunningAppProcessInfo> i = processList.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo temp = i.next();
            if (packageName.equals(temp.processName)) {
                // プロセスIDを保存しておく
                if (DotBootController.dotProcessID == temp.pid && !this.isTaskRoot()) {
                    // A second instance in the same process that is not the task root closes
                    // itself and sets dualBootProtectionFlag. The flag makes onDestroy skip the
                    // full shutdown and clear the flag instead.
                    DotCrittercism.Log.i(TAG, "Don't create an activity, when it've already created.");
                    tm.listen(listener, PhoneStateListener.LISTEN_NONE);
                    finish();
                    DotBootController.dualBootProtectionFlag = true;
                    return;
                } else {
                    // Either the first launch in this process or a new process; the pid is stored
                    // for later comparisons.
                    DotBootController.dotProcessID = temp.pid;
                }
                break;
            }
        }

        // Resets the static login state, because these fields live as long as the process, not the
        // activity.
        PlatformProxyUtil.loginSuccess = false;
        PlatformProxyUtil.Logined = false;
        PlatformProxyUtil.LoginCallbackId = 0;

        /*
         * Check whether GLES2.0 is supported
         */
        if (!detectOpenGLES20()) {
            DotCrittercism.Log.i("activity", "don't support gles2.0");
            finish();
            return;
        }

        /*
         * get configuration
         */
        AppConfig.init(this);

        /*
         * use hardware acceleration
         */
        if (getHardwareAccelerationSetting()) {
            // Hardware acceleration is on only when AppConfig allows it and the stored preference
            // (default true) is set.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        ScreenUtils.init(this);

        // CookieSyncManager must be created before its getInstance calls in onResume, onPause and
        // onStop, which would otherwise throw IllegalStateException.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        // The static context fields get the application context rather than the activity, so they
        // don't hold on to this activity.
        PlatformBridge.context = getApplicationContext();
        PersistentCookie.context = getApplicationContext();

        this.rootView = new FrameLayout(this);
        this.rootView.setBackgroundColor(Color.BLACK);
        setContentView(this.rootView);

        // broadcast intent receiver
        if (!started && PlatformProxy.setRemoteNotificationListener(this)) {
            // Remote-notification data in the launch intent is read once, and only when
            // registering the listener returns true.
            handleIntent(this.getIntent());
            started = true;
        }

        GASDKBridge.initializeGa(this);

        DotCrittercism.exitFunction();
    }

    // The result returns to onActivityResult under BOOT_MODE_SELECTOR_REQUEST_CODE, which reopens
    // the selector until a valid mode is chosen.
    private void showBootModeSelector() {
        DotCrittercism.enterFunction();

        Intent selector = new Intent(this, BootModeSelector.class);
        startActivityForResult(selector, BOOT_MODE_SELECTOR_REQUEST_CODE);
    }

    // The URL travels in the "requiredURL" extra. The result comes back under
    // WEB_BROWSER_REQUEST_CODE and is ignored.
    public void showWebBrowser(String url) {
        DotCrittercism.enterFunction();

        Intent selector = new Intent(this, WebBrowser.class);
        selector.putExtra("requiredURL", url);
        startActivityForResult(selector, WEB_BROWSER_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pIntent) {
        DotCrittercism.enterFunction();
        // PlatformProxy sees every result first; only results it doesn't consume reach the switch
        // below.
        if (PlatformProxy.handleActivityResult(pRequestCode, pResultCode, pIntent)) {
        } else {
            switch (pRequestCode) {
                case BOOT_MODE_SELECTOR_REQUEST_CODE:
                    // The chosen boot mode is applied only once both permissions are granted.
                    // Otherwise requestPermissions shows its dialog and this result is dropped.
                    if (requestPermissions()) {
                        if (pResultCode != RESULT_OK) {
                            showBootModeSelector();
                        } else {
                            // A missing intent or extra gives -1, and any index outside the
                            // bootModes array reopens the selector. For example, with three modes,
                            // index 2 boots and index 3 reopens the selector.
                            int choosedBootMode = -1;
                            if (pIntent != null) {
                                choosedBootMode = pIntent.getIntExtra("bootMode", -1);
                            }

                            int bootModesId = getResources().getIdentifier("bootModes", "array", getPackageName());
                            String bootModeArray[] = getResources().getStringArray(bootModesId);
                            if (choosedBootMode >= 0 && bootModeArray.length > choosedBootMode) {
                                AppConfig.setBootMode(bootModeArray[choosedBootMode]);
                                DotBootController.bootGame(this);
                            } else {
                                showBootModeSelector();
                            }
                        }
                    }
                    break;
                case WEB_BROWSER_REQUEST_CODE:
                    // right now, there is nothing to do, just ignore the result
                    break;
                default:
                    // Other codes go to the superclass and then to GPGSDKBridge.
                    super.onActivityResult(pRequestCode, pResultCode, pIntent);

                    GPGSDKBridge.onActivityResultGPG(this, pRequestCode, pResultCode, pIntent);
            }
        }
    }

    // Before super.onPause it saves cookies, cancels any login in progress, pauses the bridges and
    // the boot controller, and tells the page the app went to the background. isPaused is set
    // last.
    @Override
    protected void onPause() {
        DotCrittercism.Log.i(TAG, "onPause called");
        CookieSyncManager.getInstance().sync();

        // PlatformProxy
        PlatformProxyUtil.pause(this);
        PlatformTrackingReceiver.onPause(this);

        // 現在ログインの途中なら止める
        DotLoginSession.cancel();

        if (gameSplash != null) {
            gameSplash.hideProgressView();
        }

        // Cookies are persisted only once a game view exists.
        if (gameViewController != null) {
            PersistentCookie.saveCookies();
        }

        callState = false;

        // The script checks that the page object and its handler exist, so on a page without them
        // it does nothing.
        safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationBackground) kickmotor.nativefn.androidApplicationBackground(); }");

        DotBootController.onPause();

        if (MotionSensorBridge.getInstance().isEnable()) {
            MotionSensorBridge.getInstance().onPause();
        }

        super.onPause();

        this.isPaused = true;

    }

    // A relaunch with a new intent goes through the same notification and URL-scheme handling as
    // onCreate; handleIntent also stores the intent with setIntent.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocalNotificationReceiver.fromOnNewIntent(this, intent);
        handleIntent(intent);
        handleIntentFromProxyActivity(intent);
    }

    public boolean getCallState() {
        return callState;
    }

    // Returns the WebView's load progress, 0 to 100, or -1 when the platform proxy isn't
    // initialized or no game view exists.
    public int getWebViewProgress() {
        if (PlatformProxy.isInitialized() && gameViewController != null) {
            WebView webView = gameViewController.getWebView();
            return webView.getProgress();
        }
        return -1;
    }

    @Override
    protected void onResume() {
        DotCrittercism.Log.i(TAG, "onResume called");

        super.onResume();
        Fox.resume(this);

        CookieSyncManager.getInstance().startSync();

        // PlatformProxy
        PlatformTrackingReceiver.onResume(this);
        PlatformProxyUtil.resume(this);

        if (PlatformProxy.isInitialized() && gameViewController != null) {
            gameViewController.updateBalanceButton();
        }
        if (gameSplash != null) {
            gameSplash.showProgressView();
        }

        safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationForeground) kickmotor.nativefn.androidApplicationForeground(); else $.nativefn.onApplicationForeground(); }");
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // While the keyguard is up, the engine stays paused and the receiver waits for
        // ACTION_USER_PRESENT; otherwise the engine resumes at once.
        if (keyguard.inKeyguardRestrictedInputMode()) {
            DotCrittercism.Log.i(TAG, "Screen locked.");
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(receiver, intentFilter);
        } else {
            DotBootController.resumeCocos2dx();
        }

        DotBootController.onResume();

        if (GASDKBridge.canUseGaTracker()) {
            // Screen URLs for the tracker are loaded on the first resume that can use the tracker,
            // and are not loaded again once set.
            if (AppConfig.screenUrls == null) {
                AppConfig.loadScreenUrls(appController);
            }
        }

        if (MotionSensorBridge.getInstance().isEnable()) {
            MotionSensorBridge.getInstance().onResume();
        }

        this.isPaused = false;
    }

    // requestPermissions runs on every start. When both permissions are granted it also triggers
    // showSplash, which boots only the first time.
    @Override
    public void onStart() {
        DotCrittercism.Log.i(TAG, "onStart called");
        super.onStart();
        CProxyManager.start();

        requestPermissions();

        PlatformProxyUtil.excutePlatformLogin(this);
        GASDKBridge.activityStart(this);
        GPGSDKBridge.onStartGPG(this);
    }

    // Stops cookie syncing and the bridges that onStart and onResume started.
    @Override
    public void onStop() {
        DotCrittercism.Log.i(TAG, "onStop called");
        CookieSyncManager.getInstance().stopSync();

        // PlatformProxy
        PlatformProxyUtil.stop(this);
        PlatformTrackingReceiver.onStop(this);

        // stop session.
        CProxyManager.lingerStop();

        GASDKBridge.activityStop(this);

        GPGSDKBridge.onStopGPG();

        super.onStop();
    }

    @Override
    public void onRestart() {
        DotCrittercism.Log.i(TAG, "onRestart called");
        super.onRestart();

        // PlatformProxy
        PlatformTrackingReceiver.onRestart(this);
        // The platform session restarts only for a logged-in user who has either finished the
        // tutorial or is allowed by AppConfig to start login from the client.
        if (PlatformProxyUtil.Logined
                && (DotBootController.isTutorialDone() || AppConfig.canStartLoginFromClient())) {
            DotCrittercism.Log.i(TAG, "call PlatformProxyUtil.restart(this)");
            PlatformProxyUtil.restart(this);
        }
    }

    @Override
    protected void onDestroy() {
        DotCrittercism.Log.i(TAG, "onDestroy called");
        DotCrittercism.enterFunction();
        // A normal destroy tears down the game view, the boot controller, the platform and the
        // proxy, then System.exit(0) ends the process. So super.onDestroy is reached only on the
        // duplicate-launch path, where the flag is cleared for the next instance.
        if (!DotBootController.dualBootProtectionFlag) {
            PlatformProxyUtil.loginSuccess = false;
            if (gameViewController != null) {
                gameViewController.destroy();
                gameViewController = null;
            }

            DotBootController.onDestroy();

            PlatformProxyUtil.destroy(this);
            PlatformTrackingReceiver.onDestroy(this);

            CProxyManager.shutdown();

            System.exit(0);
        } else {
            DotBootController.dualBootProtectionFlag = false;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        DotCrittercism.Log.i(TAG, "onLowMemory called");
        DotCrittercism.enterFunction();
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        DotCrittercism.enterFunction();
        // Back does nothing until a game view with a WebView exists.
        if (gameViewController == null || gameViewController.getWebView() == null) {
            return;
        }

        // On a game-server page the key goes to the page's own handler. On any other page the
        // WebView steps back in its history, and at the start of history nothing happens, so Back
        // never closes the activity.
        if (doesWebViewShowGamePage()) {
            safeInvokeJS("if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }");
        } else {
            if (gameViewController.getWebView().canGoBack()) {
                gameViewController.getWebView().goBack();
            }
        }
    }

    @Override
    public void showDialog(String pTitle, String pMessage) {
        // Engine requests for a plain dialog are only logged.
        DotCrittercism.Log.w(TAG, "Not supported: showDialog "+pTitle + " " + pMessage);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pContent,
                                   int pInputMode, int pInputFlag, int pReturnType, int pMaxLength,
                                   boolean pIsMultiLine) {
        // Posts the edit box parameters to the Cocos2dxHandler created in onCreate, so the dialog
        // is built on that handler's thread.
        Message msg = new Message();
        msg.what = 2;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent,
                pInputMode, pInputFlag, pReturnType, pMaxLength, pIsMultiLine);
        mHandler.sendMessage(msg);
    }

    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        // Engine work is sent through the boot controller to the GL thread.
        DotBootController.runOnGLThread(pRunnable);
    }

    // With doConfirm, a non-cancelable yes/no dialog asks first, and No just closes it. Then kill
    // finishes the activity, which leads to onDestroy and the process exit; without kill the task
    // only moves to the back.
    public void exitApplication(boolean doConfirm, final boolean kill) {
        DotCrittercism.enterFunction();
        if (doConfirm != false) {
            String exit_app_title = this.getResources()
                    .getString(
                            this.getResources().getIdentifier("exit_app_title",
                                    "string", this.getPackageName()));
            String yes_button = this.getResources().getString(
                    this.getResources().getIdentifier("yes_button", "string",
                            this.getPackageName()));
            String no_button = this.getResources().getString(
                    this.getResources().getIdentifier("no_button", "string",
                            this.getPackageName()));
            String exit_app_message = this.getResources()
                    .getString(
                            this.getResources().getIdentifier(
                                    "exit_app_message", "string",
                                    this.getPackageName()));
            new AlertDialog.Builder(this)
                    .setTitle(exit_app_title)
                    .setMessage(exit_app_message)
                    .setCancelable(false)
                    .setPositiveButton(yes_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    if (kill != false) {
                                        Dot.this.finish();
                                    } else {
                                        moveTaskToBack(true);
                                    }
                                }
                            }).setNegativeButton(no_button, null).show();
        } else if (kill != false) {
            this.finish();
        } else {
            moveTaskToBack(true);
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private boolean doesWebViewShowGamePage() {
        // Treats any URL that starts with the game server base (makeGameServerURL with an empty
        // path) as a game page; a null URL doesn't count. Expects gameViewController and its
        // WebView to be non-null, which onBackPressed checks first.
        DotCrittercism.enterFunction();
        String url = gameViewController.getWebView().getUrl();
        return url != null ? url.startsWith(AppConfig.makeGameServerURL("")) : false;
    }

    // Runs a script in the game WebView by loading a javascript: URL, and does nothing before the
    // view exists.
    public void safeInvokeJS(String js) {
        if (gameViewController != null && gameViewController.getWebView() != null) {
            gameViewController.getWebView().loadUrl("javascript:" + js);
        }
    }

    private boolean detectOpenGLES20() {
        DotCrittercism.enterFunction();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and
        // any value at or above it passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    public void openExternalURL(String requestURL) {
        DotCrittercism.enterFunction();
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
        // A URL that no installed app takes opens nothing.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }

    // Reports through the WebView callback whether some activity can handle the URL. Any exception
    // while parsing or resolving counts as false and is logged.
    public void canOpenExternalURL(String requestURL, int callbackId) {
        DotCrittercism.enterFunction();
        boolean canOpen = false;
        try {
            PackageManager pm = getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
            ComponentName cn = intent.resolveActivity(pm);
            if (cn != null) {
                canOpen = true;
            }
        } catch (Exception e) {
            DotCrittercism.Log.d(TAG, e.toString());
        }
        PlatformProxyUtil.callCallbackWebView((canOpen == true) ? "{canOpen:true}" : "{canOpen:false}", callbackId);
    }

    public void checkInstalled(String packageName1, String packageName2, int callbackId) {
        DotCrittercism.enterFunction();
        boolean packageName1Installed = checkInstalledOne(packageName1);
        boolean packageName2Installed = checkInstalledOne(packageName2);
        // Builds an object keyed by the two package names, for example {"a.b":true, "c.d":false},
        // for the WebView callback. A null or empty name is reported as false.
        String args = String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}",
                packageName1, packageName1Installed, packageName2, packageName2Installed);

        PlatformProxyUtil.callCallbackWebView(args, callbackId);
    }

    private boolean checkInstalledOne(String packageName) {
        DotCrittercism.enterFunction();
        boolean installed = false;
        if (packageName != null && !packageName.isEmpty()) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that isn't
                // installed, and that is how absence is detected.
                getPackageManager().getApplicationInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }
        return installed;
    }

    public void intentShare(String text, String packageName) {
        DotCrittercism.enterFunction();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // A null or empty package leaves the target open, so the chooser lists every app that
        // takes plain text; a named package limits the share to that app.
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, "Share with"));
    }

    // Stores the intent as the current one and records notification info only when it has extras.
    // Any such intent replaces the earlier info; if it has no "extras" entry, getString returns
    // null for that field. The status depends on wasSentToOS at that moment.
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (Log.isShowDebugLog()) {
                Log.i(TAG, "Intent extras is empty");
            }
            return;
        }

        if (Log.isShowDebugLog()) {
            String message = extras.getString("message");
            Log.i(TAG, "message" + message);
        }

        notificationInfo = new RemoteNotificationInfo();
        if (wasSentToOS) {
            notificationInfo.status = "background";
        } else {
            notificationInfo.status = "notrunning";
        }
        notificationInfo.extras = extras.getString("extras");
        return;
    }

    // Every intent with extras goes to the OAuth callback bridge first. Then its "getquery" extra,
    // or null if absent, is stored in the shared urlschemeInfo, replacing any earlier query.
    private void handleIntentFromProxyActivity(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {

            if (Log.isShowDebugLog()) {
                Log.i(TAG, "Intent extras of Proxy Activity is empty");
            }
            return;
        }

        // Twitterの場合の処理
        TwitterBridge.receiveOAuthCallback(intent);

        // それ以外の場合の処理
        if (urlschemeInfo == null) {
            urlschemeInfo = new UrlschemeInfo();
        }

        urlschemeInfo.query = extras.getString(UrlschemeInfo.queryAccessKey);

        return;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public GameViewController getGameViewController() {
        return gameViewController;
    }

    // GameSplash methods
    private native static void showGL(boolean isShow);

    // Exposes the private native showGL call to code outside this class.
    public void showGLBrodge(boolean flag) {
        Dot.showGL(flag);
    }

    // Hides GL before adding the splash so the splash is what shows; gameSplash must already
    // exist, as showSplash makes sure.
    public void showGameSplash() {
        Dot.showGL(false);
        rootView.addView(gameSplash.getView());
    }

    // Removes the splash, frees its background and sets the animation interval, and only then
    // shows GL, so drawing and animation start together. Does nothing if no splash was created.
    public void hideAndUnloadGameSplash() {

        if (gameSplash != null) {

            rootView.removeView(gameSplash.getView());
            gameSplash.unloadBackground();
            DotBootController.setAnimationInterval();

            // 表示と同時にAnimation再生を開始
            Dot.showGL(true);
        }
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public void setWasSentToOS(final boolean newBool) {
        this.wasSentToOS = newBool;
    }

    // Holds a view rectangle and a scale; the rectangle is created in the constructor, so it is
    // never null after construction.
    public static class AutofitFrame {
        public WGFViewRect viewRect;
        public float viewScale;

        public AutofitFrame() {
            viewRect = new WGFViewRect();
        }
    }

    // Returns the instance stored in onCreate; null before the first onCreate.
    public static Dot getAppController() {
        return appController;
    }

    // Reads the content path and the static content URL from AppConfig and passes them to native
    // code.
    public static void setContentDirectoryPath() {
        String contentPath = AppConfig.getClientContentDirectoryPath();
        String contentUrl = AppConfig.getServerStaticContentUrl();
        setContentPath(contentPath, contentUrl);
    }

    public RemoteNotificationInfo getRemoteNotificationInfo() {
        return notificationInfo;
    }

    public UrlschemeInfo getUrlschemeInfo() {
        return urlschemeInfo;
    }

    // Drops the stored notification info; getRemoteNotificationInfo then returns null until
    // handleIntent stores new info.
    public void clearRemoteNotificationInfo() {
        this.notificationInfo = null;
    }

    // Reads the preference through appController, so it relies on onCreate having set it. Both the
    // AppConfig switch and the stored choice must be true.
    public boolean getHardwareAccelerationSetting() {
        SharedPreferences prefs = appController.getSharedPreferences("boot", MODE_PRIVATE);
        boolean currentSetting = prefs.getBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, DEFAULT_HARDWAREPREF);
        return AppConfig.useHardwareAccelerated() && currentSetting;
    }

    // commit writes synchronously; the new choice takes effect when onCreate next reads it.
    public void setHardwareAccelerationSetting(boolean newPref) {
        SharedPreferences prefs = appController.getSharedPreferences("boot", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, newPref);
        e.commit();
    }

    public interface OnActivityResultCallback {
        void onResult(int pRequestCode, final Intent pIntent);
    }
}

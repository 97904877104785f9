/*
 * Boots the hybrid game and keeps its static view state. bootGame starts the content proxy with
 * server and CDN URLs, initializes the platform SDK once and builds the game view once: a web view
 * plus a translucent GL surface, a video controller and the social bridges. It then either runs
 * the login sequence or loads the start page directly. The game view, GL view, video controller
 * and bridges are static and stay null until setupGameViewIfNeeded runs. The lifecycle hooks,
 * loadURL and runOnGLThread depend on that state, so setup has to come first.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.fox.Fox;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.ServerType;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DotBootController {

    private static final String TAG = "DotBootController";
    /**
     * Created once in setupGameViewIfNeeded; null means the game view has not been built, and the
     * lifecycle hooks then skip the Cocos2dx calls.
     */
    private static TranslucentGLSurfaceView mGLView = null;
    private static VideoViewController videoViewController = null;
    private static TwitterBridge twitterBridge = null;
    private static GPGSDKBridge googleGameBridge = null;

    public static boolean dualBootProtectionFlag = false;
    public static int dotProcessID = 0;

    /**
     * Pauses the GL surface and Cocos2dx only if the GL view exists; the video controller is
     * paused on its own check.
     */
    static public void onPause(){
        if (mGLView != null){
            mGLView.onPause();
            Cocos2dxHelper.onPause();
        }
        
        if (videoViewController != null) {
            videoViewController.pause();
        }
    	
    }
    
    /*package*/ static protected void resumeCocos2dx(){
    	// Counterpart of onPause for the GL side; onResume does not call it, so callers resume
    	// Cocos2dx through this method separately. Video is replayed rather than resumed.
    	if (mGLView != null){
    		mGLView.onResume();
    		Cocos2dxHelper.onResume();
       }
    	
    	if (videoViewController != null) {
    	    videoViewController.replay();
    	}
    }

    /**
     * Only reloads sound effects; it does not resume rendering.
     */
    static public void onResume(){
        if (mGLView != null){
            Cocos2dxHelper.reloadEffects();
        }
    }

    static public void onDestroy(){
        if (mGLView != null){
            Cocos2dxHelper.end();
        }
    }

    /**
     * Fixed design resolution that getAutofitFrame scales to the screen.
     */
    public final static int DESIGN_WIDTH = 320;
    public final static int DESIGN_HEIGHT = 480;

    public static void bootGame(Dot appController)
    {
        DotCrittercism.enterFunction();
        
        // Credentials.isHanoi is set on every boot, true only when the game server address starts
        // with the staging prefix.
        if (AppConfig.getGameServer().startsWith("dev.staging-server.example")) {
            Credentials.isHanoi = true;
        } else {
            Credentials.isHanoi = false;
        };
        String usernamePassword = "";
        String cdnRoot = AppConfig.getCDNRoot();
        String remoteBaseURL = AppConfig.makeGameServerURL("");
        final String cdnBaseURL;
        // An empty CDN root stays empty instead of becoming "/"; any other root gets one trailing
        // slash, e.g. "cdn" becomes "cdn/".
        if (cdnRoot.isEmpty()) {
        	cdnBaseURL = "";
        } else {
        	cdnBaseURL = cdnRoot + '/';
        }

        // Static content is served under the game server base URL plus the configured static path.
        final String wwwBaseURL = remoteBaseURL + AppConfig.getServerStaticContentUrl();
        
        CProxyManager.initialize(appController.getApplicationContext(), AppConfig.getClientContentDirectoryPath(), wwwBaseURL, true, remoteBaseURL, cdnBaseURL, usernamePassword, AppConfig.getApiEndpoint(), AppConfig.getCdnEndpoint());

        // The proxy is started before the content directory is set and before any page loads, and
        // the page load depends on it.
        CProxyManager.start();

        Dot.setContentDirectoryPath();

        
        // initialize platform SDK and add platformNotifications Observer to detect a logout.
        initializeRalnevanIfNotYet(appController);
        
    	// setup GameViewController and GLView
    	setupGameViewIfNeeded(appController);

        // boot with Ralnevan login if login can start from the client or the tutorial is done.
        if ( AppConfig.canStartLoginFromClient() ) {
             bootGameWithRalnevan(appController);
        } else {
            // When the client may not start login itself, the tutorial-end cookie decides:
            // finished players log in, others load the start page without login.
            if (isTutorialDone()) {
                bootGameWithRalnevan(appController);
            } else {
                bootGameWithoutRalnevan(appController);
            }
        }
    }

    
    /**
     * Clears local storage when the boot mode differs from the one saved under "lastBootMode" in
     * the "boot" preferences. A first run counts as a change, since the saved value is then null.
     * A null current boot mode leaves both storage and the preference untouched.
     */
    private static void clearStorageIfBootModeChanged(Dot appController){
    	
    	DotCrittercism.enterFunction();
        SharedPreferences pref = appController.getSharedPreferences("boot", Context.MODE_PRIVATE);
        String lastBootMode = pref.getString("lastBootMode", null);
        String bootMode = AppConfig.getBootMode();
        if (bootMode != null) {
            if (!bootMode.equals(lastBootMode)) {
                // reset local storage
            	PlatformBridge.storageClear();
            }
            // save current boot mode
            SharedPreferences.Editor e = pref.edit();
            e.putString("lastBootMode", bootMode);
            // commit writes synchronously, so the saved mode is on disk before the method returns.
            e.commit();
        }
    }
    
    // specify whether all tutorial is finished or not.
    public static boolean isTutorialDone(){
        
    	DotCrittercism.enterFunction();
        String tutorialFlag = PersistentCookie.getValueInOurDomain(AppConfig.getCookieNameOfTutorialEnd());
        // Only the exact value "1" counts; a missing cookie or any other value means the tutorial
        // is not done.
        return tutorialFlag != null && tutorialFlag.equals("1");
    }
    
    
    
    // initialize platform SDK and add platformNotifications Observer to detect a logout.
    private static void initializeRalnevanIfNotYet(final Dot appController){
    	
    	DotCrittercism.enterFunction();
        // Guarded so the SDK and the logout observer are set up only once per process;
        // Fox.platformProxyInitialized below is still called on every boot, even after a failed
        // lookup.
        if (!PlatformProxy.isInitialized()) {
            try {
                final ServerType type = AppConfig.isRalnevanSandbox() ? ServerType.SERVERTYPE_SANDBOX : ServerType.SERVERTYPE_PRODUCTION;
                final String packageName = appController.getPackageName();
                PackageInfo packageInfo = appController.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                Bundle metaData = MetaDataUtils.getAppMetaData(appController);
                
                // The metadata value may be stored as a number, in which case getString returns
                // null; the fallback then uses getInt, which gives 0 when the key is absent.
                String appId = metaData.getString("appId");
                if(appId == null){
                    appId = String.valueOf(metaData.getInt("appId"));
                }
                
                // The app's versionCode is passed as a decimal string.
                PlatformProxy.platformInitialize(appController,
                        metaData.getInt("region"), 
                        type,
                        String.valueOf(packageInfo.versionCode),
                        appId,
                        AppConfig.getConsumerKey(), 
                        AppConfig.getConsumerSecret(),
                        false);
                
                // Get notified when user logouts to return to logout state in the app
                PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback(){
                    @Override
                    public void onPlatformNotificationReceived(PlatformNotification notification) {
                        // Any platform logout sends the app back to its logged-out state via
                        // DotLoginSession.
                        DotLoginSession.didLogout(appController);
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // On a missing package the platform stays uninitialized and booting continues.
                e.printStackTrace();
            }
        }
        Fox.platformProxyInitialized();
    }
    
    

    // bootGameWithRalnevan is the method which starts Ralnevan login sequense.
    private static void bootGameWithRalnevan(final Dot appController) {
    	DotCrittercism.enterFunction();
        // The start page URL is passed so the login session can load it once login completes.
        DotLoginSession.tryLogin(appController, AppConfig.getStartPageURL());
    }
    
    
    // when you want to load game page not initiated from DotLoginSession do this.
    public static void bootGameWithoutRalnevan(final Dot appController) {
    	DotCrittercism.enterFunction();
        loadURL(appController, AppConfig.getStartPageURL());
    }
    
    
    // you can call this function any time you want to load the game page.
    public static void loadURL(final Dot appController, String url) {
    	DotCrittercism.enterFunction();
        // A null or empty URL is ignored without effect.
        if (url != null && !url.isEmpty()) {

            // Needs mWebViewClient, which only setupGameViewIfNeeded creates, so this must run
            // after the game view is built.
            PlatformProxyUtil.mWebViewClient.destroyAllAnimation();

        	// Alter the current URL of the web view.
        	if (appController.getGameViewController() != null) {
        		appController.getGameViewController().loadURL(url);
        	}
        }
    }
    
    
    // Compute a frame that centers a view keeping its aspect ratio.
    public static Dot.AutofitFrame getAutofitFrame() {
        // Scales the 320x480 design by the smaller of the two axis ratios and centers it below the
        // status bar. Example: a 720x1280 screen with a 50 px status bar gives a height of 1230
        // and scales of 2.25 and 2.5625. It takes 2.25, so the frame is 720x1080 at left 0, top
        // (1230-1080)/2 = 75.
        Dot.AutofitFrame autofit = new Dot.AutofitFrame();
        final int designWidth = DESIGN_WIDTH;
        final int designHeight = DESIGN_HEIGHT;
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();
        float viewScaleX = (float)screenWidth / designWidth;
        float viewScaleY = (float)screenHeight / designHeight;
        autofit.viewScale = Math.min(viewScaleX, viewScaleY);
        autofit.viewRect.width = (int)(designWidth * autofit.viewScale);
        autofit.viewRect.height = (int)(designHeight * autofit.viewScale);
        autofit.viewRect.left = (screenWidth - autofit.viewRect.width) / 2;
        autofit.viewRect.top = (screenHeight - autofit.viewRect.height) / 2;
        return autofit;
    }
    
    public static ViewGroup.LayoutParams createAutofitLayoutParams(Dot.AutofitFrame autofit) {
        // Absolute-layout params built from the frame, shared by the GL surface and the video view
        // so both line up with the game view.
        return new WGFAbsoluteLayout.LayoutParams(autofit.viewRect.left, autofit.viewRect.top, autofit.viewRect.width, autofit.viewRect.height);
    }

    private static void setClientInfoToCookie(Dot appController) {
    	DotCrittercism.enterFunction();
        // The false flag is passed straight to ClientInfo.getClientInfo; each returned entry
        // becomes a persistent cookie.
        Map<String, String> map = ClientInfo.getClientInfo(appController, false);
        // Apply the device info to each cookie key-value.
        for (Map.Entry<String, String> e : map.entrySet()) {
            PersistentCookie.setCookie(e.getKey(), e.getValue());
        }
    }

    /**
     * Repeats the cookie step from game-view setup: load stored cookies first, then overwrite the
     * client-info keys with current values.
     */
    public static void syncPersistentCookies(Dot appController) {
    	PersistentCookie.loadCookies();
    	setClientInfoToCookie(appController);
    }
    
    
    // create GameViewController and GLView if not created yet. 
    private static void setupGameViewIfNeeded(final Dot appController){
    	DotCrittercism.enterFunction();
        // Everything below runs once; later boots reuse the existing views and client.
        if(appController.getGameViewController() == null){
        
        	final Dot.AutofitFrame autofit = getAutofitFrame();
        	// Stored in the static Dot.gameViewController, which later calls reach through
        	// appController.getGameViewController().
        	Dot.gameViewController = new GameViewController(appController, autofit);
        	
        	mGLView = new TranslucentGLSurfaceView(appController);
            // Puts the GL surface above the window so it draws over the web view.
            mGLView.setZOrderOnTop(true);

            videoViewController = new VideoViewController(appController, Dot.gameViewController.getFrameView(), createAutofitLayoutParams(autofit), null);
            
            twitterBridge = new TwitterBridge(appController);
            
            googleGameBridge = new GPGSDKBridge();

            // create a DotWebViewClient and set it to the GameView.
            final WGFWebView webView = appController.getGameViewController().getWebView();
            // Stored statically in PlatformProxyUtil so loadURL and the chrome client below can
            // reach it.
            PlatformProxyUtil.mWebViewClient = new DotWebViewClient(appController, appController.getGameViewController(), webView, mGLView, videoViewController,
                    twitterBridge, googleGameBridge);
            
            // --------------------
            // Facebook SDK required getting ApplicationId
            // --------------------
            try {
                // The resource is found by name; if it is missing, getString throws, and the error
                // is only logged when debug logging is on.
                PlatformProxyUtil.mWebViewClient.setApplicationId(appController.getResources().getString(
                        appController.getResources().getIdentifier("facebookApplicationId", "string", appController.getPackageName())));
            } catch (Exception ex) {
                if(Log.isShowDebugLog()){
                    Log.e(TAG, ex.toString());
                }
            }
            
            // The game view's own client delegates to the new client as its decorator.
            appController.getGameViewController().getWebViewClient().setDecorator(PlatformProxyUtil.mWebViewClient);
            webView.setWebChromeClient(new WebChromeClient() {
            	/**
            	 * Passes a message starting with "nativefn:" to the native functions.
            	 * Returns whether the message was dispatched.
            	 */
            	private boolean dispatchIfPossible(final String str) {
            		// indexOf(...) == 0 tests for the prefix; substring(9) drops the nine
            		// characters of "nativefn:", so "nativefn:foo" dispatches "foo".
            		if(str != null && str.indexOf("nativefn:") == 0) {
            			PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(str.substring(9));
            			return true;
            		}
            		return false;
            	}
            	
            	@Override
            	public boolean onConsoleMessage(final ConsoleMessage cm) {
            		// Always returns true, which suppresses WebView's default console output;
            		// messages that are not dispatched are logged here only in debug builds.
            		if(!dispatchIfPossible(cm.message())) {
    		            if(Log.isShowDebugLog()){
    		                Log.i(TAG, cm.message() + " line " + cm.lineNumber() + " of " + cm.sourceId());
    		            }
            		}
                    return true;
            	}
            	
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                	// Dispatched alerts and empty ones are cancelled with no dialog; any other
                	// alert returns false so WebView shows its default dialog.
                	if(message != null && !message.isEmpty()) {
                		if(dispatchIfPossible(message)) {
	                		result.cancel();
	                		return true;
                		}
                	} else {
                		// avoid the popup message dialog
	            		result.cancel();
                		return true;
                	}
                	return false;
                }
            });
            
            // set UA
            final WebSettings settings = webView.getSettings();
            float viewScale = autofit.viewScale;
            try {
                final Context context = appController.getApplicationContext();
                final ApplicationInfo appInfo = context.getApplicationInfo();
                // From target SDK 19 the scale is divided by screen density, e.g. 2.25 at density
                // 1.5 becomes 1.5; if anything throws, the undivided scale is used.
                if (appInfo.targetSdkVersion >= 19) {
                    viewScale /= ScreenUtils.getScreenDensity();
                }
            } catch (final Exception e) {
            }
            // Locale.US keeps the decimal point a dot, e.g. suffix
            // _android={"version":23,"scale":1.50000,"cproxy":true}, which the page can parse as
            // JSON.
            final String ua = String.format(Locale.US, "%s _android={\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}",
                    settings.getUserAgentString(),
                    Build.VERSION.SDK_INT,
                    viewScale,
                    CProxyManager.isRunning()
            );
            settings.setUserAgentString(ua);

            // localstorage
            final String databasePath = appController.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
            // Gives the web view's database storage a private "localstorage" directory inside the
            // app's data.
            settings.setDatabasePath(databasePath);
            
            PersistentCookie.loadCookies();
            setClientInfoToCookie(appController);
            
            WGFAbsoluteLayout frameView = appController.getGameViewController().getFrameView();
            
            mGLView.setLayoutParams(createAutofitLayoutParams(autofit));
            mGLView.setCocos2dxRenderer(new Cocos2dxRenderer(false));
            
            frameView.addView(mGLView);
            // Cocos2dx is initialized after the GL view is in the frame; the activity is passed
            // for both arguments.
            Cocos2dxHelper.init(appController, appController);


            appController.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Index 0 puts the game frame beneath the root view's other children.
            appController.rootView.addView(appController.getGameViewController().getFrameView(), 0);
            
            // hide GLView until the game is started
            appController.showGLBrodge(false);
        }
    }

    
    public static VideoViewController getVideoViewController(){
        return videoViewController;
    }
    
    public static void runOnGLThread(Runnable pRunnable) {
    	// Requires mGLView to exist, so call it only after the game view has been set up.
    	mGLView.queueEvent(pRunnable);
    }
    
    /**
     * Picks the frame interval in seconds, checked in order. A device in the low-spec list gets
     * 1/15 even on a new API level. API 11 (Honeycomb) or later, or a model in the other list,
     * gets 1/60. Everything else gets 1/30.
     */
    private static double getIntervalTime() {
        final String[] exceptedModels = {
                "SC-02C",
                "ISW11SC",
                "SC-05D",
                "GT-I9100",
                "SGH-T989",
                "GT-N7000"
            };
        final String[] LowSpecModels = {
                "F-05E"
        };
        
    	final String model = android.os.Build.MODEL;
    	final int apiLevel = Build.VERSION.SDK_INT;
    	
    	double d;
    	if (Arrays.asList(LowSpecModels).contains(model)) {
    		d = 1.0 / 15.0;
    	} else if (apiLevel >= Build.VERSION_CODES.HONEYCOMB || Arrays.asList(exceptedModels).contains(model)) {
    		d = 1.0 / 60.0;
    	} else {
    		d = 1.0 / 30.0;
    	}
    	return d;
    }
    
    public static void setAnimationInterval() {
        // Applies the interval chosen by getIntervalTime to the Cocos2dx renderer.
        Cocos2dxRenderer.setAnimationInterval(getIntervalTime());
    }
    
    static public TwitterBridge geTwitterBridge() {
        // Null until setupGameViewIfNeeded has run, as is the bridge from getGpgsdkBridge.
        return twitterBridge;
    }
    
    static public GPGSDKBridge getGpgsdkBridge() {
        return googleGameBridge;
    }

}

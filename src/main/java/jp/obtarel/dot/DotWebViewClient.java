/*
 * Bridges a web view's JavaScript game client to native Android, platform SDK, ad, social,
 * analytics and native-engine code. JavaScript sends newline-separated commands, each a name
 * followed by a JSON object. dispatchNativeFunctions runs them on the handler's thread: it handles
 * most names itself and queues any unknown name to the GL thread's native callFromJavaScript.
 * Replies never go straight back. registerCallback queues "callCallback(id, args);" strings, and
 * the renderer's timer calls callCallback, which flushes the queue into one javascript: URL. A
 * purchase chains createTransaction, continueTransaction and closeTransaction, and notifyComplete
 * ends every path.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.fox.Fox;
import jp.obtarel.platform.PlatformDashboardListener;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;
import jp.obtarel.securelib.PrivilegeChecker;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class responds to the requests sent from JavaScript in the web view.
 */
public class DotWebViewClient extends WebViewClient {
    /**
     * Set to the most recently constructed instance. The renderer timer callback reaches the queue
     * through this field, not through a captured reference.
     */
    public static DotWebViewClient sharedDotWebViewClient;
    private static final String TAG = "DotWebViewClient";
    private static final double TIMER_FRAME_RATE = 30;

    /**
     * Kept only for callers through setApplicationId and getApplicationId; no other method here
     * reads it.
     */
    private String applicationId;

    private TranslucentGLSurfaceView mGLView;
    private GameViewController mGameViewController;
    private WebView mWebView;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructed
     * this object. Every command in dispatchNativeFunctions runs there.
     */
    private Handler mHandler = new Handler();

    private Dot appController;
    private AsyncHttpClient client;
    private ProgressDialog mDialog;
    /**
     * Chosen by each purchaseItem command and read again by closeTransaction. Both requests of one
     * purchase therefore use the same HTTP method, and a later purchase overwrites it.
     */
    private String mRequestHttpMethod = "GET";
    
    /**
     * Only one progress poller runs at a time: reportProgressDownload cancels any existing timer
     * before it replaces it, and a terminal status cancels it and nulls the field.
     */
    private Timer downloadTimer;
    /**
     * Callback id that receives the final result of a precache download; -1 means none is
     * registered. It is set by registerProgressDownload, and each terminal status clears it after
     * one use.
     */
    private int reportProgressResult = -1;
    /**
     * Pending JavaScript callback statements. They are added and drained only inside the
     * synchronized registerCallback and callCallback, which can run on the handler, timer, HTTP
     * and SDK threads.
     */
    private ArrayList< String > commandQueue = new ArrayList< String >();
    private WebSocketJSBridge wsBridge = new WebSocketJSBridge();
    private VideoViewController videoViewController;
    
    private TwitterBridge twitterBridge;
    private GPGSDKBridge googleGameBridge;
    
    /**
     * These codes go to JavaScript as the errorCode number in purchase results. 10002 is used for
     * network, server and SDK failures, and 10003 only when the SDK reports a cancel.
     */
    public static int ERROR_CODE_PURCHASING_FAILED = 10002;
    public static int ERROR_CODE_PURCHASING_CANCELED = 10003;

    /**
     * Static user id that isSecure copies into the fraud report's user_id parameter. It stays the
     * empty string until some other code assigns it.
     */
    public static String UserId = "";
    
    

    /**
     * Wires this client to the activity, views and bridges, and starts the callback flush.
     * Construction also initializes googleGameBridge with the activity, so that bridge must be
     * non-null.
     */
    public DotWebViewClient(Dot appController,
            GameViewController gameViewController, WebView webView,
            TranslucentGLSurfaceView glView, VideoViewController videoViewController, 
            TwitterBridge twitterBridge, GPGSDKBridge googleGameBridge) {
        // Publishing the instance comes first so that the renderer callback registered below can
        // find it.
        DotWebViewClient.sharedDotWebViewClient = this;
        this.appController = appController;
        this.mGameViewController = gameViewController;
        this.mWebView = webView;
        this.mGLView = glView;
        this.videoViewController = videoViewController;
        
        this.twitterBridge = twitterBridge;
        this.googleGameBridge = googleGameBridge;
        this.googleGameBridge.initialize(appController);

        // Remote WebView debugging exists from KitKat on, and is turned on here only when the
        // installed app carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (appController.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        	WebView.setWebContentsDebuggingEnabled(true);
        }
    	// The renderer fires the callback below every 33 ms, about 30 times a second. Each firing
    	// flushes whatever callbacks were registered since the last one.
    	Cocos2dxRenderer.setWebViewInterval(33L);
    	Cocos2dxRenderer.setWebViewCallback(new Cocos2dxRenderer.OnTimerCallback() {

    		@Override
			public void onTimeOut() {
                sharedDotWebViewClient.callCallback();
			}
    	});
    }
    
    /**
     * The native download statistics come from the loaded engine library. The poller reads tsize
     * values of -1, -2 and -3 as all done, download failure and bundle-extract failure, and any
     * other value as a byte total.
     */
    private static native int getCProxyDownloadTotal();
    private static native int getCProxyDownloadDone();
    private static native int updateCProxyDownload(int size, int time);

    /**
     * Runs a command line that this class does not handle in native code. It must be called on the
     * GL thread (through queueEvent), and a non-empty return string is recorded as a crash-report
     * breadcrumb.
     */
    private static native String callFromJavaScript(String command);
    /**
     * Maps a path starting with "/" to a cached file path. playVideo reads an empty result as no
     * cached copy.
     */
    public static native String getCachedFilePath(String hrefURI);
    
    private static native boolean getUpdatedCProxyCache();
    private static native boolean setUpdatedCProxyCache(boolean updated);
    
    /**
     * Starts a poller that reports download progress to the callback id and the final outcome to
     * reportProgressResult. The first poll runs after 120 ms and later polls every 370 ms, on the
     * Timer's own thread.
     */
    private void reportProgressDownload(final int callback) {
    	// The native download counters are updated with zero size and time before the poller
    	// starts.
    	updateCProxyDownload(0,0);

        if(downloadTimer != null){
            downloadTimer.cancel();
        }

        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {
            // Starts at 2 so that the first progress tick for a large download is reported at once
            // instead of being skipped.
            private int timerLoopCnt = 2;

            @Override
            public void run() {
            	int tsize = 0;
            	int dsize = 0;

            	// While a video is not STOPPED, dsize stays 0, so no progress is reported and only
            	// the negative terminal statuses are acted on. The error branches below are
            	// likewise reached only while dsize is not positive.
            	if(videoViewController.getVideoState() == VideoViewController.State.STOPPED){
            		tsize = getCProxyDownloadTotal();
            		dsize = getCProxyDownloadDone();
            	}else{
            		tsize = getCProxyDownloadTotal();
            	}

            	// A terminal status stops the timer and answers the registered result callback
            	// once. With no callback registered (-1), the timer simply stops.
            	if (tsize == -1) { //all done
            		if (downloadTimer != null) {
            			downloadTimer.cancel();
            			downloadTimer = null;
            		}
            		if (reportProgressResult >= 0){
            			registerCallback(reportProgressResult, null);
                        reportProgressResult = -1;
            		}
            	}else if (dsize > 0) {
            		// 7 * 1024 * 1024 is 7340032 bytes. Smaller downloads report on every tick.
            		// Larger ones report only when the counter is above 1, and because the counter
            		// is reset to 0 and then incremented, that is every second tick. Trace from 2:
            		// report then 1, skip then 2, report then 1, so roughly every 740 ms.
            		if(tsize < 7 * 1024 * 1024 || (tsize >= 7 * 1024* 1024 && getTimerLoopCnt() > 1)){
            			String args = String.format(Locale.US, "{\"total_size\":%d, \"downloaded_size\":%d}", 
                        		tsize, dsize);
            			registerCallback(callback, args);
            			setTimerLoopCnt(0);
            		}
            		// Runs after the reset above as well, so a tick that reports leaves the
            		// counter at 1, not 0.
            		this.setTimerLoopCnt(this.getTimerLoopCnt() + 1);
            	}else if (tsize == -2) {//download error
            		if (downloadTimer != null) {
            			downloadTimer.cancel();
            			downloadTimer = null;
            		}
            		if (reportProgressResult >= 0){
                		// The argument is a JSON string literal, quotes included, so the
                		// JavaScript callback receives a message string rather than an object.
                		String args = String.format(Locale.US, "\"CProxy: multi_precache failed::Download failed\"");
                		registerCallback(reportProgressResult, args);
                		reportProgressResult = -1;
            		}
            	}else if (tsize == -3) { //error extract bundle.
            		if (downloadTimer != null) {
            			downloadTimer.cancel();
            			downloadTimer = null;
            		}
            		if (reportProgressResult >= 0){
                		String args = String.format(Locale.US, "\"CProxy: multi_precache failed::Extract bundle failed\"");
                		registerCallback(reportProgressResult, args);
                		reportProgressResult = -1;
            		}
            	}
            }

            public int getTimerLoopCnt() {
                return timerLoopCnt;
            }

            public void setTimerLoopCnt(int timerLoopCnt) {
                this.timerLoopCnt = timerLoopCnt;
            }
        }, 120L, 370L);


    }

    /**
     * Each line of the command must contain '{'. Without one, indexOf returns -1 and substring
     * throws inside the posted Runnable. Names are matched exactly and only the first matching
     * branch runs. Most branches read required keys with Integer.parseInt or equals, so a missing
     * key throws.
     */
    public void dispatchNativeFunctions(final String command) {

    	// All parsing and dispatch is deferred to mHandler's thread, so the caller returns before
    	// any command runs.
    	mHandler.post(new Runnable() {
    		public void run() {
    			// One call may carry several commands. Example:
    			// "redrawWebView{}\nhideBalanceButton{}" runs both in order.
    			String[] msgs = command.split("\n");
    			for (String nameAndArgs : msgs) {
    				// The name is everything before the first '{'. Example: in
    				// "playVideo{\"file\":\"op\"}" the name is "playVideo" and the JSON starts at
    				// the brace.
    				int argsLocation = nameAndArgs.indexOf("{");
    				String name = nameAndArgs.substring(0, argsLocation);
    				if (name.equals("exitApplication")) {
    					// getArgsAsMap turns every JSON value into a string, so booleans are
    					// compared as the text "true".
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					boolean doConfirm = argsMap.get("doConfirm").equals("true");
    					appController.exitApplication(doConfirm, false);
    				} else if (name.equals("progressDownloadInit")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					// Starts or restarts the progress poller. The final-result callback is
    					// registered separately by registerProgressDownload.
    					final int callback = Integer.parseInt(argsMap.get("callback"));
    					reportProgressDownload(callback); 					
    				} else if (name.equals("registerProgressDownload")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					// Only stores the id; the running poller reads it when it reaches a
    					// terminal status.
    					reportProgressResult = Integer.parseInt(argsMap.get("callback"));
    				} else if (name.equals("forceLoadPath")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					final String requestPath = argsMap.get("path");
    					final String requestURL = AppConfig.makeGameServerURL(requestPath);
    					// Passing true to clearCache clears disk files as well as memory cache
    					// before the game-server URL for the path is loaded.
    					mWebView.clearCache(true);
    					mWebView.loadUrl(requestURL);
    				} else if (name.equals("redrawWebView")) {
    					mWebView.invalidate();
    				} else if (name.equals("setRalnevanButtonVisible")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					boolean visible = argsMap.get("visible").equals("true");
    					
    					if (visible) {
    						mGameViewController.showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
    					} else {
    						mGameViewController.hideRalnevanButton();
    					}
    				} else if (name.equals("hideBalanceButton")) {
    					mGameViewController.hideBalanceButton();
    				} else if (name.equals("playVideo")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					final int callbackId = Integer.parseInt(argsMap.get("callback"));
    					// Video files are looked up under Content/lang/video with a .m4v
    					// extension. Example: file "op" gives Content/lang/video/op.m4v.
    					String filePath = "Content/lang/video/" + argsMap.get("file") + ".m4v";
    					boolean cachedVideoFlag = false;
    					// A bundled asset is tried first. openFd raises an IOException when the
    					// asset cannot be opened that way, which falls through to the native cache
    					// lookup.
    					try {
    						appController.getAssets().openFd(filePath).close();
    					} catch (IOException e1) {
    						// try to access cached file
    						filePath = getCachedFilePath("/" + filePath);
    						// An empty cache path means the file is in neither place, so
    						// JavaScript is told fileNotExist and nothing plays.
    						if(filePath.length() == 0){
    							// can't find asset and cached file
    							filePath = null;
    							registerCallback(callbackId, "{\"fileNotExist\":true}");
    						}else{
    							cachedVideoFlag = true;
    						}    						
    					} catch (Exception e) {
    						// Any other failure leaves filePath null, and no callback is
    						// registered for this command.
    						e.printStackTrace();
        					filePath = null;
    					}
    					if(filePath != null){
    						// Volume is optional; when it is absent, the controller's current
    						// volume is kept.
    						String volumeString = argsMap.get("volume");
    						if (volumeString != null) {
    							float volume = Float.parseFloat(volumeString);
    							videoViewController.setVolume(volume);
    						}
    						// cachedVideoFlag tells the controller whether the path is a cache
    						// file or an asset path. The Runnable given here registers an
    						// empty-object reply for the request.
    						videoViewController.playFromWebView(filePath, cachedVideoFlag, 0, new Runnable() {
    							@Override
    							public void run() {
    								registerCallback(callbackId, "{}");
    							}
    						});
    					}
    				} else if (name.equals("stopVideo")) {
                        videoViewController.stop();
                    } else if (name.equals("pauseVideo")) {
    					videoViewController.pauseFromWebview();
    				} else if (name.equals("resumeVideo")) {
    					videoViewController.replayFromWebview();
    				} else if (name.equals("canOpenExternalURL")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					String requestURL = argsMap.get("url");
    					final int callback = Integer.parseInt(argsMap.get("callback"));
    					appController.canOpenExternalURL(requestURL, callback);
    				} else if (name.equals("openExternalURL")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					String requestURL = argsMap.get("url");
    					appController.openExternalURL(requestURL);
    				} else if (name.equals("syncPersistentCookie")){
    				    PersistentCookie.saveCookies();
    				} else if (name.equals("ralnevanLogin")){
                        // Login flags are cleared before a new login attempt, and the long-lived
                        // session is cleared just before tryLogin.
                        PlatformProxyUtil.clearLoginFlags();
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					String requestPath = argsMap.get("path");
    					
    					String requestURL = "";
    					// A missing or empty path leaves requestURL as the empty string, which is
    					// what tryLogin receives.
    					if(requestPath != null && requestPath.isEmpty() == false){
    						requestURL = AppConfig.makeGameServerURL(requestPath);
    					}
						String callback = argsMap.get("callback");
						if(callback != null){
						    // Stored in a static field on PlatformProxyUtil, so it is
						    // PlatformProxyUtil's code that answers the login, not this method.
						    PlatformProxyUtil.LoginCallbackId = Integer.parseInt(callback);
						}
    					DotLoginSession.clearLongLivedSession();
    					DotLoginSession.tryLogin(appController, requestURL);
                    } else if (name.equals("ralnevanLogout")){
                        DotLoginSession.tryLogout(appController);
    				} else if (name.equals("clearMemoryCache")){
    					mWebView.clearCache(true);
    				} else if (name.equals("setPasteboard")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
    					String text = argsMap.get("text");
    					ClipboardManager cm = (ClipboardManager)appController.getSystemService(Context.CLIPBOARD_SERVICE);
						// Uses the legacy android.text ClipboardManager, whose setText replaces
						// the clipboard text.
						cm.setText(text);
    		        } else if (name.equals("checkInstalled")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	String packageName1 = argsMap.get("packageName1");
                    	String packageName2 = argsMap.get("packageName2");
                        final int callback = Integer.parseInt(argsMap.get("callback"));
                        appController.checkInstalled(packageName1, packageName2, callback);
                    } else if (name.equals("intentShare")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	String text = argsMap.get("text");
                    	String packageName = argsMap.get("packageName");
                    	appController.intentShare(text, packageName);
                    } else if (name.equals("executeUserUpgrade")){
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callback = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxyUtil.executeUserUpgrade(appController, callback);
                    } else if (name.equals("peopleGetCurrentUser")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callback = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxyUtil.peopleGetCurrentUser(appController, callback);
                    } else if (name.equals("callLocalNotification")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	String tickerText = argsMap.get("text");
                    	String title = argsMap.get("title");
                    	String message = argsMap.get("message");
                    	// The badge number and id are required integers; a missing or non-integer
                    	// value throws NumberFormatException.
                    	int iconBadgeNumber = Integer.parseInt(argsMap.get("badgeNumber"));
                    	int notificationId = Integer.parseInt(argsMap.get("id"));
                    	// The time is parsed as a double and truncated to long, so fractional or
                    	// exponent forms are accepted. Example: "1.5E12" gives 1500000000000.
                    	long time = (long)Double.parseDouble(argsMap.get("time"));
                    	boolean isRemoveNotify = Boolean.parseBoolean(argsMap.get("isRemoveNotify"));
                    	boolean isRemoveAllNotify = Boolean.parseBoolean(argsMap.get("isRemoveAllNotify"));
                        LocalNotificationReceiver.callLocalNotification(appController, time, notificationId, tickerText, title, message,
                        					iconBadgeNumber, isRemoveNotify, isRemoveAllNotify);
                    } else if (name.equals("cancelLocalNotification")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	int notificationId = Integer.parseInt(argsMap.get("id"));
                        LocalNotificationReceiver.cancelLocalNotification(appController, notificationId);
                    } else if (name.equals("setIconBadgeNumber")) {
                    } else if (name.equals("getRemoteNotificationsEnabled")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	// The platform SDK answers asynchronously. Both outcomes produce a reply,
                    	// with success false and enabled false on error.
                    	PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
							@Override
							public void onSuccess(boolean enabled) {
								call(true, enabled);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "getRemoteNotificationsEnabled error" + error.getDescription());
								}
								call(false, false);
							}
							@Override
							public void onSuccess() {
							}

							// Example reply: {"success":true, "enabled":false}.
							private void call(boolean success, boolean enabled) {
								String args = String.format(Locale.US, 
										"{\"success\":%b, \"enabled\":%b}", success, enabled);
								registerCallback(callbackId, args);
							}
                        });
                    } else if (name.equals("setRemoteNotificationsEnabled")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	final Boolean enabled = Boolean.parseBoolean(argsMap.get("enabled"));
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	PlatformProxy.setRemoteNotificationsEnabled(enabled, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "setRemoteNotificationsEnabled error" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String args = String.format(Locale.US, 
										"{\"success\":%b}", success);
								registerCallback(callbackId, args);
							}
                        });
                    } else if (name.equals("showBalanceButton")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	if (Log.isShowDebugLog()) {
                    		Log.i("ShowBalanceButton", "input" + argsMap.toString());
                    	}
                    	int left = Integer.parseInt(argsMap.get("left"));
                    	int top = Integer.parseInt(argsMap.get("top"));
                    	int width = Integer.parseInt(argsMap.get("width"));
                    	int height = Integer.parseInt(argsMap.get("height"));
                    	
                    	mGameViewController.showBalanceButton(new WGFViewRect(left, top, width, height));
                    } else if (name.equals("purchaseItem")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	// Each purchase gets a new HTTP client. closeTransaction reuses this same
                    	// client, along with the timeout set in createTransaction.
                    	client = NetworkUtil.createAsyncHttpClientWithBasicAuth(appController);
                        // The mask and progress dialog stay up until notifyComplete removes them
                        // on success, failure or cancel. While the SDK purchase UI is showing,
                        // only the dialog is dismissed, by continueTransaction.
                        appController.getGameViewController().addMaskView();
                        if (mDialog == null) {
                            mDialog = new ProgressDialog(appController);
                            mDialog.setCancelable(false);
                        }
                        mDialog.setMessage("Creating transaction...");
                        mDialog.show();
                        final int callbackId = Integer.parseInt(argsMap.get("callback"));

                        // With no network the error is reported at once, which also dismisses the
                        // dialog that was just shown.
                        if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
                            notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable"), callbackId);
                        } else {
                            final String createTransactionURL = AppConfig.makeGameServerURL(argsMap.get("create_transaction_path"));
                            final String closeTransactionURL = AppConfig.makeGameServerURL(argsMap.get("close_transaction_path"));
                            // The billing parameters arrive URL-encoded and are decoded once here.
                            // The same decoded text is sent to both the create and close
                            // endpoints.
                            final String billingParams = URLDecoder.decode(argsMap.get("billing_params"));
                            final String method = argsMap.get("method");
                            if (Log.isShowDebugLog()) {
                                Log.i("PurchaseItemCommand", "execute PurchaseItemCommand");
                            }
                            // Any value other than "POST" selects GET. A missing method key throws
                            // when equals is called on null.
                            mRequestHttpMethod = method.equals("POST") ? "POST" : "GET";
                            createTransaction(createTransactionURL, closeTransactionURL, 
                                    billingParams, callbackId);
                        }
                    } else if (name.equals("getBalance")) {
                        Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        final int callbackId = Integer.parseInt(argsMap.get("callback"));

                        if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
                            // The no-network reply has the same shape as the SDK error reply
                            // below, with success false and a reason string.
                            String responceString = "{ \"success\":false,\"reason\":\"Couldn't start a game, network unstable.\"}";
                            registerCallback(callbackId, responceString);
                        } else {
                            PlatformProxy.getBalance(new PlatformSuccessCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onSuccess(int balance) {
                                    // The balance is sent as a JSON string, not a number. Example:
                                    // balance 120 gives "balance":"120".
                                    String responceString = "{ \"success\":true,\"balance\":\"" + balance +"\"}";
                                    registerCallback(callbackId, responceString);
                                }

                                @Override
                                public void onError(PlatformError error) {
                                    String responceString = "{ \"success\":false,\"reason\":\"" + error.getDescription() + "\"}";
                                    registerCallback(callbackId, responceString);
                                }
                            });
                        }
                    } else if (name.equals("showBalanceLabel")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	if (Log.isShowDebugLog()) {
                    		Log.i("ShowBalanceButton", "input" + argsMap.toString());
                    	}
                    	int left = Integer.parseInt(argsMap.get("left"));
                    	int top = Integer.parseInt(argsMap.get("top"));
                    	int width = Integer.parseInt(argsMap.get("width"));
                    	int height = Integer.parseInt(argsMap.get("height"));
                    	int alpha = Integer.parseInt(argsMap.get("alpha"));
                    	int red = Integer.parseInt(argsMap.get("red"));
                    	int green = Integer.parseInt(argsMap.get("green"));
                    	int blue = Integer.parseInt(argsMap.get("blue"));
                    	String align = argsMap.get("align");
                    	mGameViewController.showBalanceLabel(new WGFViewRect(left, top, width, height), alpha, red, green, blue, align);
                    } else if (name.equals("hideBalanceLabel")) {
                    	mGameViewController.hideBalanceLabel();
                    } else if (name.equals("openBankDialog")){
                    	mGameViewController.openBankDialog();
                    } else if (name.equals("ralnevanContact")) {
                        PlatformProxy.platformContact();
                    } else if (name.equals("ralnevanLegal")) {
                        PlatformProxy.platformLegal();
                    } else if (name.equals("ralnevanProfile")) {
                        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
							}

							@Override
							public void onSuccess(PlatformUser user) {
				        		PlatformProxy.openUserProfile(appController, user.getId(), new PlatformSuccessCallback() {
				                    @Override
				                    public void onSuccess(){
				                    }
				        		});
							}
                        });
                    } else if (name.equals("showCommunity")) {
                        PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {    				
                            @Override
                            public void onSuccess(){
                            }
                        });
    		        } else if (name.equals("clientInfo")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	Map<String, String> ver = ClientInfo.getClientVersion(appController);
                    	// The login value is inserted as an unquoted literal. The version values
                    	// come from ClientInfo's map keys versionCode and versionName.
                    	String args = "{ \"marketCode\":\"" + PlatformProxy.getMarketCode()
                    			+ "\",\"login\":" + PlatformProxyUtil.Logined + ", \"isUse16_9\":false, \"sdkVer\":\"" + PlatformProxy.getSdkVersion()
                    			+ "\", \"verCode\":\"" + ver.get("versionCode")
                    			+ "\", \"verName\":\"" + ver.get("versionName")
                    			+ "\", \"buildVer\":\"dots-release_201810171709"
                    			+ "\"}";
                    	registerCallback(callbackId, args);

                    } else if (name.equals("setIsEnableTouchEvent")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	final Boolean enabled = Boolean.parseBoolean(argsMap.get("isEnable"));
                    	// The flag is applied to the Java view, and then the same command line is
                    	// also passed to native code on the GL thread.
                    	mGLView.setIsEnableTouchEvent(enabled);
    					mGLView.queueEvent(new Runnable() {
    						public void run() {
    							String breadcrumb = callFromJavaScript(nameAndArgs);
    							if (breadcrumb != null && !breadcrumb.isEmpty()) {
    								DotCrittercism.leaveBreadcrumb(breadcrumb);
    							}
    						}
    					});
    		        } else if (name.equals("easylogin")) {
    					Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
						final String callback = argsMap.get("callback");
						// Set before either path runs, so later login handling can tell that this
						// was an easy login.
						PlatformProxyUtil.EasyLogin = true;
						int id = 0;
						if(callback != null){
						    id = Integer.parseInt(callback);
						}
						
					    // A non-empty path means the user is already logged in, so login
					    // completion runs directly and no callback is registered.
					    final String requestPath = argsMap.get("path");
						if(requestPath != null && requestPath.isEmpty() == false){
							// already login
							final String requestURL = AppConfig.makeGameServerURL(requestPath);
	    					DotLoginSession.onLoginComplete(appController, requestURL);							
						}else{
							final int callbackId = id;
	    					String nickname = argsMap.get("nickname");
	    					String birthday = argsMap.get("birthday");
							int gender = Integer.parseInt(argsMap.get("gender"));
							// Gender must parse as an integer. The SDK's reply decides which of
							// the three callbacks below answers the request.
							PlatformProxy.easyLoginInput(nickname, birthday, gender, new PlatformSuccessCallback() {
	
	                            @Override
	                            public void onSuccess(String response) {
	                            	//if success, login
	                            	String args = "{ \"success\":true," + response + "}";
									registerCallback(callbackId, args);
									DotLoginSession.tryLogin(appController, "");
	                            }
	
	                            @Override
								public void onSuccess() {
	                            	String args = "{ \"success\":false}";
									registerCallback(callbackId, args);
								}
	
	                            @Override
	                            public void onError(PlatformError error) {
	                            	// The error description is spliced in the same raw way, so it
	                            	// must also be JSON member text.
	                            	String args = "{ \"success\":false," + error.getDescription() + "}";
									registerCallback(callbackId, args);
	                            }
	                        });
						}
    		        } else if (name.equals("showGameView")) {
						appController.hideAndUnloadGameSplash();
					} else if (name.equals("setRemoteDebugLog")) {
						Log.setDebugLogFlag(Log.printLocation.printLog_Remote);
					} else if (name.equals("sendAdCustomEvent")) {
						Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    	final String eventID = argsMap.get("eventID");
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	
                    	PlatformProxy.sendAdCustomEvent(eventID, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdCustomEvent error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								// eventID is placed in single quotes, which is valid as a
								// JavaScript object literal but not as strict JSON.
								String args = String.format(Locale.US, 
										"{\"success\":%b, \"eventID\":'%s'}", success, eventID);
								registerCallback(callbackId, args);
							}
                        });
                    	
					} else if (name.equals("showAdIconListView")) {
						Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
						final int frameID = Integer.parseInt(argsMap.get("frameID"));
                    	final String position = argsMap.get("position");
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	
                    	PlatformProxy.showAdIconListView(appController, frameID, position, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdIconListView error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String args = String.format(Locale.US, 
										"{\"success\":%b}", success);
								registerCallback(callbackId, args);
							}
                        });
                    	
                    } else if (name.equals("hideAdIconListView")) {
                    	PlatformProxy.hideAdIconListView(appController);
                    } else if (name.equals("showAdPopupDialog")) {
                		Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
						final int frameID = Integer.parseInt(argsMap.get("frameID"));
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	
                    	PlatformProxy.showAdPopupDialog(appController, frameID, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdPopupDialog error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String args = String.format(Locale.US, 
										"{\"success\":%b}", success);
								registerCallback(callbackId, args);
							}
                        });
                    } else if (name.equals("showAdOfferwall")) {
                    	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
						final int frameID = Integer.parseInt(argsMap.get("frameID"));
                    	final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    	String titleString = argsMap.get("title");
                    	String networkErrorString = argsMap.get("networkError");
                    	String defaultErrorString = argsMap.get("defaultError");
                    	
                    	PlatformProxy.showAdOfferwall(appController, frameID, titleString, networkErrorString, defaultErrorString, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}
							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdOfferwall error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String args = String.format(Locale.US, 
										"{\"success\":%b}", success);
								registerCallback(callbackId, args);
							}
                        });
                    		// WebSocket
                    	} else if (name.equals("websocket")) {
                    		try {
								wsBridge.parse(getArgsAsJSON(nameAndArgs));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (name.equals("setRalnevanDashboardListener")) {
							Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
	                    	// All three ids are required. The first two are fired on every
	                    	// dashboard open and dismiss for as long as the listener stays set.
	                    	final int onOpenCallbackId = Integer.parseInt(argsMap.get("onOpenCallback"));
	                    	final int onDismissCallbackId = Integer.parseInt(argsMap.get("onDismissCallback"));
	                    	final int onErrorCallbackId = Integer.parseInt(argsMap.get("onErrorCallback"));
	                    	
	                    	PlatformProxy.setPlatformDashboardListener(new PlatformDashboardListener() {
								@Override
								public void onReceiveDashboardOpen() {
									registerCallback(onOpenCallbackId, "{}");
								}

								@Override
								public void onReceiveDashboardDismiss() {
									registerCallback(onDismissCallbackId, "{}");
								}
	                    	}, new PlatformSuccessCallback() {
								@Override
								public void onSuccess() {
									// call's flag is an error flag, so SDK success sends
									// {"error":false} and failure sends {"error":true}.
									call(false);
								}
								@Override
								public void onError(PlatformError error) {
									if (Log.isShowDebugLog()) {
										Log.w(TAG, "addPlatformDashboardListener: " + error.getDescription());
									}
									call(true);
								}

								private void call(boolean error) {
									String args = String.format(Locale.US, 
											"{\"error\":%b}", error);
									registerCallback(onErrorCallbackId, args);
								}
	                    	});
						} else if (name.equals("resetRalnevanDashboardListener")) {
							PlatformProxy.resetPlatformDashboardListener();
						} else if (name.equals("postToSocialService")) {
							// Twitter
							Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							String service = argsMap.get("service");
							String text = argsMap.get("text");
							String url = argsMap.get("url");
							String imageUrl = argsMap.get("imageURL");
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							
							// Only the "twitter" service is handled. Any other service value
							// registers no callback at all.
							if (service.equals("twitter")) {
								TwitterBridge.showTweetDialog(appController, text, url, imageUrl, new TwitterBridge.DialogCallback() {
									@Override
									public void onSuccess() {
										call(true, 0);
									}

									@Override
									public void onError() {
										call(false, 2);
									}

									@Override
									public void onCanceled() {
										call(false, 1);
									}

									private void call(boolean success, int errorCode) {
										String args;
										// Codes: 0 is success and leaves out errorCode, 1 is
										// cancel and 2 is error. Example: cancel sends
										// {"done":false, "errorCode":1}.
										if(errorCode == 0) {
											args = String.format(Locale.US, 
													"{\"done\":%b}", success);
										} else {
											args = String.format(Locale.US, 
													"{\"done\":%b, \"errorCode\":%d}", success, errorCode);
										}
										registerCallback(callbackId, args);
									}
								});
							}
						} else if (name.equals("storeTwitterAccessToken")) {
							Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							
							if (twitterBridge.hasAccessToken()) {
								registerCallback(callbackId, "{\"success\":true}");
							} else {
								twitterBridge.authorize(new TwitterBridge.Callback() {
									@Override
									public void onSuccess() {
										call(true);
									}
									@Override
									public void onError() {
										call(false);
									}
									private void call(boolean success) {
										String args = String.format(Locale.US,  "{\"success\":%b}", success);
										registerCallback(callbackId, args);
									}
								});
							}
						} else if (name.equals("clearTwitterAccessToken")) {
							twitterBridge.clearAccessToken();
						} else if (name.equals("hasTwitterAccessToken")) {
							Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							String args = String.format(Locale.US,  "{\"hasToken\":%b}", twitterBridge.hasAccessToken());
							registerCallback(callbackId, args);
						} else if (name.equals("getTwitterScreenName")) {
							Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							twitterBridge.getAccountName(new TwitterBridge.CallbackWithArgs() {
								@Override
								public void onSuccess(Object... objects) {
									String name = null;
									// A success whose first value is not a String registers no
									// reply. Example error reply: {"success":false, "name":""}.
									if (objects[0] instanceof String) {
										name = (String) objects[0];
										call(true, name);
									}
								}
								@Override
								public void onError(Object... objects) {
									call(false,"");
								}
								private void call(Boolean success, String name) {
									String args = String.format(Locale.US, 
											"{\"success\":%b, \"name\":\"%s\"}", success, name);
									registerCallback(callbackId, args);
								}
							});
						} else if (name.equals("signInGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							googleGameBridge.signIn(appController ,new PlatformSuccessCallback() {
								@Override
								public void onSuccess(boolean success) {
									String args = null;
									if(success) {
										args = "{ \"isConnected\":true}";
									}else{
										args = "{ \"isConnected\":false}";
									}
									registerCallback(callbackId, args);
								}

								@Override
								public void onError(PlatformError error) {
									String args = "{ \"isConnected\":false}";
									registerCallback(callbackId, args);
								}

								@Override
								public void onSuccess() {
									String args = "{ \"isConnected\":true}";
									registerCallback(callbackId, args);
								}
							});
						} else if (name.equals("signOutGPGService")) {
							googleGameBridge.signOutFromGPG();
						} else if (name.equals("isConnectedGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final int callbackId = Integer.parseInt(argsMap.get("callback"));
							String args = null;
							if (googleGameBridge.isConnected()) {
								args = "{ \"isConnected\":true}";
							} else {
								args = "{ \"isConnected\":false}";
							}
							registerCallback(callbackId, args);
						} else if (name.equals("openAchievementUIGPGService")) {
							googleGameBridge.openAchievementUI(appController);
						} else if (name.equals("unlockAchievementGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final String id = argsMap.get("id");
							googleGameBridge.unlockAchievement(appController, id);
						} else if (name.equals("incrementAchievementGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final String id = argsMap.get("id");
							final int numSteps = Integer.parseInt(argsMap.get("numSteps"));
							googleGameBridge.incrementAchievement(appController, id, numSteps);
						} else if (name.equals("openAllLeaderboardsUIGPGService")) {
							googleGameBridge.openAllLeaderboardsUI(appController);
						} else if (name.equals("openLeaderboardUIGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final String id = argsMap.get("id");
							googleGameBridge.openLeaderboardUI(appController, id);
						} else if (name.equals("submitScoreGPGService")) {
							final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
							final String id = argsMap.get("id");
							final int score = Integer.parseInt(argsMap.get("score"));
							googleGameBridge.submitScore(id, score);
						} else if (name.equals("getRemoteNotificationLog")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));

                            String args = null;
                            // The info is read once and then cleared, so the next request gets
                            // null unless a new notification arrives. Status is quoted, but extras
                            // is inserted raw and must be JSON.
                            if (appController.getRemoteNotificationInfo() != null) {
                                String status = appController.getRemoteNotificationInfo().status;
                                String extras = appController.getRemoteNotificationInfo().extras;
                                args = String.format(Locale.US,
                                        "{\"status\":\"%s\", \"extras\":%s}",
                                        		status, extras);

                                // reset dot remote notification status
                                appController.clearRemoteNotificationInfo();
                            }
                            // With no info, args stays null and the statement becomes
                            // "callCallback(id, null);", since %s formats null as "null".
                            registerCallback(callbackId, args);
                            
                        } else if (name.equals("sendCreateEvent")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	final String category = argsMap.get("category");
                        	final String action = argsMap.get("action");
                        	final String label = argsMap.get("label");
                        	// Parsed as an int and widened to long, so values outside the int
                        	// range throw even though the bridge takes a long.
                        	final long val = Integer.parseInt(argsMap.get("value"));
                        	GASDKBridge.sendCreateEvent(category, action, label, val);
                        	
                        } else if (name.equals("sendScreenName")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	final String sendScreenName = argsMap.get("name");
                        	
                        	GASDKBridge.sendScreenName(sendScreenName);
                        	
                        } else if (name.equals("webViewInfo")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            // callState is inserted unquoted, while progress is quoted.
                            String responceString = "{ \"progress\":\"" + appController.getWebViewProgress() +"\",\"callState\":" + appController.getCallState() + "}";
                            registerCallback(callbackId, responceString);
                        } else if (name.equals("setSampleRate")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	GASDKBridge.setSampleRate(Float.parseFloat(argsMap.get("rate")));
                        } else if (name.equals("isNetworkEnable")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            String networkString = null;
                            if(NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
                            	networkString = "{ \"isConnected\":true}";
                            } else {
                            	networkString = "{ \"isConnected\":false}";
                            }
                            registerCallback(callbackId, networkString);
                        } else if (name.equals("finishApplication")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	boolean doConfirm = argsMap.get("doConfirm").equals("true");
                        	appController.exitApplication(doConfirm, true);
                        } else if (name.equals("openPlayerInviter")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	String invitationMessage = argsMap.get("message");
                        	String imageUrl = argsMap.get("imageUrl");
                        	final int onInviteSentCallbackId = Integer.parseInt(argsMap.get("onInvitedCallBack"));
	                    	final int onDismissCallbackId = Integer.parseInt(argsMap.get("onDismissCallback"));

	                    	PlatformProxy.openPlayerInviter(invitationMessage, imageUrl, new PlatformSuccessCallback() {
								@Override
								public void onInviteSent(List<String> userIds) {
		                            StringBuilder sb = new StringBuilder();
		                            String separator = "\",\"";
		                            Iterator<String> i = userIds.iterator();
		                            while (i.hasNext()) {
		                                if (sb.length() > 0) {
		                                    sb.append(separator);
		                                }
		                                sb.append(i.next());
		                            }
		                            String args = "{ \"invitedIds\":[\"" + sb.toString() + "\"]}";
		                            registerCallback(onInviteSentCallbackId, args);
								}

								@Override
								public void onDismiss() {
		                            registerCallback(onDismissCallbackId, "{}");
								}
	                    	});
                        	} else if (name.equals("userInfo")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            PlatformProxyUtil.peopleGetCurrentUser(appController,callbackId);
                        } else if (name.equals("openInternalWebBrowser")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	final String url = argsMap.get("url");
                        	appController.showWebBrowser(url);
                        } else if (name.equals("getUrlSchemeLog")) {
                    		Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                    		final int callbackId = Integer.parseInt(argsMap.get("callback"));
                    		String args = null;
						
                    		Dot.UrlschemeInfo usinfo = appController.getUrlschemeInfo();
                    		if (usinfo != null && !TextUtils.isEmpty(usinfo.query)) {
                    			// The query is inserted raw, so it must already be a JSON value.
                    			// An absent or empty query replies null.
                    			args = String.format(Locale.US, "{\"query\":%s}", usinfo.query);
                    		}
							
                    		registerCallback(callbackId, args);
                    	} else if (name.equals("launchExternalApplication")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	String packageName = argsMap.get("packageName");
                        	// params is itself a JSON object string. getArgsAsMap finds its first
                        	// '{', so a bare object works, and each of its values becomes a string
                        	// extra on the launch intent.
                        	final Map<String, String> paramMap = getArgsAsMap(argsMap.get("params"));
                        	
                        	PackageManager pm = appController.getPackageManager();
                        	Intent intent = pm.getLaunchIntentForPackage(packageName);
                        	// no launch intent when the package is not installed
                        	if (intent == null) {
                        		if (Log.isShowDebugLog()) {
                        			Log.e(TAG, "package:" + packageName + " cannot be launched.");
                        		}
                        	} else {
                        	// getLaunchIntentForPackage returned a launchable intent here, so only
                        	// startActivity failures remain, and they are logged, not reported.
                        	for (Map.Entry<String, String> e : paramMap.entrySet()) {
                        		intent.putExtra(e.getKey(), e.getValue());
                        	}
                        	
                        	try {
                        		appController.startActivity(intent);
                        	} catch (Exception e) {
                        		if (Log.isShowDebugLog()) {
                        			Log.e(TAG, "package:" + packageName + " cannot be launched.");
								}
                        	}
                        	}
                        } else if (name.equals("openURLScheme")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	String urlString = argsMap.get("url");
							// An empty URL is ignored, but a missing url key throws when isEmpty
							// is called on null.
							if (!urlString.isEmpty()) {
								Uri uri = Uri.parse(urlString);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(uri);
								// The new-task flag starts the target activity in its own task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								try {
									appController.startActivity(intent);
								} catch (Exception e) {
									if (Log.isShowDebugLog()) {
										Log.e(TAG, "url:" +  urlString + " cannot be launched.");
									}
								}
							}
                        } else if (name.equals("setShakeListenerIsEnable")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	boolean isEnable = Boolean.parseBoolean(argsMap.get("isEnable"));
                        	MotionSensorBridge.getInstance().setIsEnable(isEnable);
                        	
                        } else if (name.equals("getHardwareAccelerationSetting")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            boolean isEnabled = appController.getHardwareAccelerationSetting();
                            String responseString = "{ \"isEnabled\":" + isEnabled + "}";
                            registerCallback(callbackId, responseString);
                        } else if (name.equals("setHardwareAccelerationSetting")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	Boolean isEnabled = Boolean.parseBoolean(argsMap.get("isEnabled"));
                        	appController.setHardwareAccelerationSetting(isEnabled);
                        	
                        } else if (name.equals("foxSendLtv")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	int cvpointId = Integer.parseInt(argsMap.get("cvpointId"));
                            String paramName = argsMap.get("paramName");
                            String paramValue = argsMap.get("paramValue");
                        	Fox.sendLtv(appController, cvpointId, paramName, paramValue);
                        } else if (name.equals("foxSendEvent")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	String eventName = argsMap.get("eventName");
                        	String action = argsMap.get("action");
                        	String label = argsMap.get("label");
                            int value = Integer.parseInt(argsMap.get("value"));
                        	Fox.sendEvent(appController, eventName, action, label, value);
                        	
                    	} else if (name.equals("07569013090703464")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            // This command name is answered by isSecure, and the reply always has
                            // success true. Example: {"success":true,"result":false}.
                            boolean result = isSecure();
                            String responseString = String.format(Locale.US, "{\"success\":true,\"result\":%b}", result);
                            registerCallback(callbackId, responseString);
                    	} else if (name.equals("foxSendLtv")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	int cvpointId = Integer.parseInt(argsMap.get("cvpointId"));
                            String paramName = argsMap.get("paramName");
                            String paramValue = argsMap.get("paramValue");
                        	Fox.sendLtv(appController, cvpointId, paramName, paramValue);
                        } else if (name.equals("foxSendEvent")) {
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                        	String eventName = argsMap.get("eventName");
                        	String action = argsMap.get("action");
                        	String label = argsMap.get("label");
                            int value = Integer.parseInt(argsMap.get("value"));
                        	Fox.sendEvent(appController, eventName, action, label, value);
                    	} else {
    					// Any name not handled above goes to native code on the GL thread. The
    					// full line, name and JSON together, is passed unchanged.
    					mGLView.queueEvent(new Runnable() {
    						public void run() {
    							String breadcrumb = callFromJavaScript(nameAndArgs);
    							if (breadcrumb != null && !breadcrumb.isEmpty()) {
    								DotCrittercism.leaveBreadcrumb(breadcrumb);
    							}
    						}
    					});
    					}
    				}
    			}
    		});
    	}

    /**
     * Returns true unless PrivilegeChecker finds root or an emulator and PlatformProxy is
     * initialized. In that case it returns false and reports a "fraud" event first. A detected
     * device with an uninitialized PlatformProxy still returns true and reports nothing.
     */
    private boolean isSecure() {
        final String CATEGORY_FRAUD = "fraud";
        final String PARAM_NAME_USER_ID = "user_id"; 
        final String PARAM_NAME_DEVICE_TYPE = "dv_t";
        final String PARAM_VALUE_DEVICE_TYPE_ANDROID = "1";
        final String PARAM_NAME_DEVICE_MODEL = "model";
        final String PARAM_NAME_OS_VERSION ="os_version";
        final String PARAM_NAME_APPLICATION_VERSION = "app_ver";
        final String PARAM_NAME_DEVICE_RANDOM = "ttrl_device_randon";

        // Begins as true and becomes false only inside the detection branch.
        boolean result = true;
        Context applicationContext = appController.getApplicationContext();

        if ((PrivilegeChecker.isRooted(applicationContext) || PrivilegeChecker.isEmulator()) && PlatformProxy.isInitialized()) {
            result = false;

            // The device identifier is reported only as its SHA-1 hex, never in raw form.
            String mDeviceId = sha1Hex(getDeviceId(appController));
            String mAppVersion = "";

            PackageManager packageManager = applicationContext.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
                mAppVersion = String.valueOf(packageInfo.versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject params = new JSONObject();
            try {
                String model = Build.MODEL;
                String os_version = String.valueOf(Build.VERSION.SDK_INT);
                String user_id = UserId;

                params.put(PARAM_NAME_USER_ID, user_id);
                params.put(PARAM_NAME_DEVICE_TYPE, PARAM_VALUE_DEVICE_TYPE_ANDROID);
                params.put(PARAM_NAME_DEVICE_MODEL, model);
                params.put(PARAM_NAME_OS_VERSION, os_version);
                params.put(PARAM_NAME_APPLICATION_VERSION, mAppVersion);
                params.put(PARAM_NAME_DEVICE_RANDOM, mDeviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Failures while filling the parameters are only printed, so the event is still
            // reported with whatever fields were set.
            GameEvent gameEvent = new GameEvent(CATEGORY_FRAUD, params, null);
            EventReporter.report(gameEvent);
        }
        return result;
    }
    /**
     * Uses the telephony device id when there is one, otherwise the Wi-Fi MAC address, otherwise
     * the empty string, so the result is never null.
     */
    private static String getDeviceId(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            if (macAddress != null) {
                deviceId = macAddress;
            } else {
                // The empty fallback still passes through sha1Hex, so the reported value is the
                // digest of an empty string rather than null.
                deviceId = "";	//json parameter should not be null
            }
        }
        return deviceId;
    }
    /**
     * Returns the 40-digit lowercase hex SHA-1 of the string's bytes in the platform default
     * charset. It returns null if SHA-1 is unavailable.
     */
    private static String sha1Hex(String source) {
        String digest = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            messageDigest.reset();
            messageDigest.update(source.getBytes());

            // BigInteger with signum 1 reads the bytes as unsigned, and %040x pads with zeros to
            // 40 digits, because a digest whose leading bytes are zero would otherwise print
            // shorter.
            byte[] digestBytes = messageDigest.digest();
            // bytes to hex
            digest = String.format("%040x", new BigInteger(1, digestBytes));

        } catch (NoSuchAlgorithmException nsae) {
        }

        // Null here would be put into the fraud parameters as is.
        return digest;
    }

    public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * Asks native code on the GL thread to destroy every animation layer, using the
	 * processAnimation command with layer "*".
	 */
	public void destroyAllAnimation() {
        mGLView.queueEvent(new Runnable() {
            public void run() {
                callFromJavaScript("processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}");
            }
        });
    }

	/**
	 * Each navigation first clears native animations. The Ralnevan button is hidden only for URLs
	 * outside the game server.
	 */
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		// Remove animations and submenus
		destroyAllAnimation();
		
        // Hide the Ralnevan button when leaving the game server.
        String serverURL = "http://" + AppConfig.getGameServer();
		if (!url.startsWith(serverURL)) {
            mGameViewController.hideRalnevanButton();
		}
	}

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        NetworkUtil.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

	/**
	 * Screen-name matching runs on a new thread for each page, so regex compilation stays off the
	 * callback thread. Nothing is sent when no screen URL is configured or none matches.
	 */
	public void onPageFinished(WebView webView, final String url){
		final String[] urls = AppConfig.screenUrls;
		if (urls != null) {
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0, n = urls.length; i < n; ++i) {
						String defaultURL = AppConfig.makeGameServerURL(urls[i]);
						// The server URL is inserted unquoted, so its characters are read as regex
						// syntax (for example '.' matches any character), and ^...$ requires the
						// whole URL to match.
						String regexp = "^" + defaultURL + "$";
						Pattern pattern = Pattern.compile(regexp);
						Matcher matcher = pattern.matcher(url);
						if (matcher.find()) {
							String screenName = AppConfig.getScreenName(appController, i);
							if (screenName != null) {
								GASDKBridge.sendScreenName(screenName);
							}
							// Only the first matching entry is used, and its index selects the
							// screen name.
							break;
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Only queues the statement; nothing reaches the page until the next callCallback. Example:
	 * (7, "{}") queues "callCallback(7, {});", and a null args gives "callCallback(7, null);".
	 */
	public synchronized void registerCallback(int callbackId, String args) {
        commandQueue.add(String.format(Locale.US, "callCallback(%d, %s);", callbackId, args));
    }

	/**
	 * Called by the renderer timer. It joins every queued statement into one javascript: URL, then
	 * empties the queue under the same lock, so a statement is never sent twice or lost between
	 * the copy and the clear.
	 */
	public synchronized void callCallback() {
        if (commandQueue.size() != 0) {
            StringBuilder sb = new StringBuilder();
            // The guard skips the whole batch when the page has no $.nativefn, and the with block
            // makes callCallback resolve to $.nativefn.callCallback.
            sb.append("javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn){");
            for (String command : commandQueue) {
            	sb.append(command);
            }
            // The queue is cleared whether or not the page is able to run the batch, so callbacks
            // are not retried.
            commandQueue.clear();
            sb.append('}');
            callCallbackFromNative(sb.toString());
        }
	}

    /**
     * Posts to the WebView because its methods must run on its UI thread, while this method is
     * reached from the renderer's timer thread.
     */
    public void callCallbackFromNative(final String expr) {
        mWebView.post(new Runnable(){
            public void run(){
                mWebView.loadUrl(expr);
            }
        });
    }
    
	/**
	 * Parses from the first '{' to the end of the line. Text after the object is ignored by
	 * nextValue, and a value that is not an object throws ClassCastException.
	 */
	private JSONObject getArgsAsJSON(String nameAndArgs) throws JSONException{
		int argsLocation = nameAndArgs.indexOf("{");
		String args = nameAndArgs.substring(argsLocation);
		return (JSONObject)(new JSONTokener(args)).nextValue();
		
	}
	
	/**
	 * Every value is converted with getString, so numbers and booleans become their text. A parse
	 * failure is printed and yields an empty map, and later Integer.parseInt(null) calls then
	 * throw.
	 */
	private Map<String, String> getArgsAsMap(String nameAndArgs) {
		Map<String, String> argsMap = new HashMap<String, String>();
		try{
			JSONObject args = getArgsAsJSON(nameAndArgs);
			Iterator<?> keyIt = args.keys();
			while (keyIt.hasNext()) {
				String name = (String)keyIt.next();
				// Nested objects and arrays become their JSON text, which is how
				// launchExternalApplication can parse its params value again.
				argsMap.put(name, args.getString(name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return argsMap;
	}
	
	/**
	 * The first purchase step. It sends the billing data as itemData to the create endpoint, and
	 * on success passes the server's transactionId on to continueTransaction. Any failure ends the
	 * purchase through notifyError with code 10002.
	 */
	public void createTransaction(final String createTransactionURL, final String closeTransactionURL,
            final String billingParams, final int callbackId) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "begin createTransaction");
        }

        // Building the params through a map keeps this request shaped like the close request,
        // which adds transactionId to the same itemData key.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("itemData", billingParams);
        RequestParams params = new RequestParams();
        for (final String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        if (Log.isShowDebugLog()) {
            Log.i(TAG, "Url: " + createTransactionURL);
            Log.i(TAG, "params: " + params.toString());
        }

        // The loopj handler runs these methods on the thread that made the request.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A missing success key counts as false. A present but missing transactionId
                    // becomes the empty string through optString.
                    boolean success = result.optBoolean("success");
                    if (!success) {
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"), callbackId);
                    } else {
                        String transactionID = result.optString("transactionId");
                        if (Log.isShowDebugLog()) {
                            Log.i(TAG, success + ":" + transactionID);
                        }
                        // Passes the original close URL and billing data along, because the close
                        // step sends them again.
                        continueTransaction(transactionID, closeTransactionURL, billingParams, callbackId);
                    }
                } catch (JSONException e) {
                    // Invalid JSON is routed to the same failure path as a network error.
                    this.onFailure(e, "");
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(final Throwable throwable, final String response) {
                if (Log.isShowDebugLog()) {
                    Log.e(TAG, throwable.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString()), callbackId);
            }
        };
        // 120000 ms is a 120 s timeout. It is set on the shared client, so the close request in
        // closeTransaction uses it as well.
        client.setTimeout(120000);
        if (mRequestHttpMethod.equals("POST")) {
            client.post(createTransactionURL, params, handler);
        } else {
            client.get(createTransactionURL, params, handler);
        }
    }

    /**
     * Hands the server transaction to the platform SDK's purchase UI. SDK success leads to
     * closeTransaction, while error or cancel cancels the transaction and reports code 10002 or
     * 10003.
     */
    public void continueTransaction(final String transactionID,
            final String closeTransactionURL, final String billingParams, final int callbackId) {
        // The progress dialog is hidden while the SDK shows its own UI. The mask view stays up,
        // and mDialog must already exist, as purchaseItem guarantees.
        mDialog.dismiss();
        PlatformProxy.continueTransaction(appController, transactionID, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(PlatformTransaction transaction) {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "continueTransaction Success:" + transaction.getId());
                }
                // The close step uses the id of the transaction the SDK returns, not the one
                // passed in.
                closeTransaction(transaction.getId(),closeTransactionURL, billingParams, callbackId);
            }

            @Override
            public void onError(PlatformError error) {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "continueTransaction Error:" + error.toString());
                }
                // The transaction is cancelled with the platform before the error reaches
                // JavaScript, and the result of the cancel is only logged.
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()), callbackId);
            }

            @Override
            public void onCancel() {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "continueTransaction cancel");
                }
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"), callbackId);
            }
        });
    }

    /**
     * The final purchase step. It shows the dialog again and sends transactionId and itemData to
     * the close endpoint with the same method and client as the create step. The server's full
     * response goes to notifySuccess only when its success flag is true.
     */
    public void closeTransaction(final String transactionID, String closeTransactionURL,
            final String billingParams, final int callbackId) {
        // Normally mDialog was already created by purchaseItem; this lazy creation covers direct
        // callers.
        if (mDialog == null) {
            mDialog = new ProgressDialog(appController);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("Closing transaction...");
        mDialog.show();

        if (Log.isShowDebugLog()) {
            Log.i(TAG, "begin closeTransaction");
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // Both values go out as request parameters, in the query string for GET and in the body
        // for POST.
        paramMap.put("transactionId", transactionID);
        paramMap.put("itemData", billingParams);
        RequestParams params = new RequestParams();
        for (final String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        if (Log.isShowDebugLog()) {
            Log.i(TAG, "Url: " + closeTransactionURL);
            Log.i(TAG, "Params: " + params.toString());
        }

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    boolean success = result.optBoolean("success");
                    if (!success) {
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                "purchasing item failed"), callbackId);
                    } else {
                        if (Log.isShowDebugLog()) {
                            Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
                        }
                        notifySuccess(response, callbackId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onFailure(e, "");
                }
            }
            @Override
            public void onFailure(final Throwable throwable, final String response) {
                if(Log.isShowDebugLog()){
                    Log.e(TAG, throwable.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString()), callbackId);
            }
        };

        if (mRequestHttpMethod.equals("POST")) {
            client.post(closeTransactionURL, params, handler);
        } else {
            client.get(closeTransactionURL, params, handler);
        }
    }

    /**
     * The literal "null" for errorCode makes notifyComplete choose the "err":null form.
     */
    public void notifySuccess(String resultString, int callbackId) {
        String errorCode = "null";
        String description = "null";
        notifyComplete(errorCode, description, resultString, callbackId);
    }

    /**
     * The reply carries an empty resultString, and the error code goes in as a number.
     */
    public void notifyError(WGFError error, int callbackId) {
        String resultString = "";
        notifyComplete(String.valueOf(error.getCode()), error.getDescription(), resultString, callbackId);
    }
    
    /**
     * Ends every purchase path. It dismisses the dialog, removes the mask, refreshes the balance
     * button, then queues the reply. mDialog must exist, or this throws.
     */
    private void notifyComplete(String errorCode, String description, String resultString, int callbackId) {
        mDialog.dismiss();
        mGameViewController.removeMaskView();
        mGameViewController.updateBalanceButton();
        // Backslashes are doubled first and single quotes escaped second, because the result sits
        // inside a single-quoted JavaScript string. Reversing the order would double the backslash
        // just added. Example: a\b'c becomes a\\b\'c.
        String escapedResultString = resultString.replace("\\", "\\\\").replace("'", "\\'");
        String args;
        // Only the literal passed by notifySuccess selects this branch.
        if(errorCode == "null") {
            args = String.format(Locale.US,
                    "{\"err\":null, \"resultString\":'%s'}", escapedResultString);
        } else {
            // Example failure: {"err":{"errorCode":10003}, "resultString":''}.
            args = String.format(Locale.US,
                    "{\"err\":{\"errorCode\":%s}, \"resultString\":'%s'}", errorCode, escapedResultString);
        }
            
        registerCallback(callbackId, args);
    }
    
    /**
     * Asks the platform SDK to cancel the transaction. Either outcome is only logged, so
     * JavaScript never hears about the cancel itself.
     */
    private static void cancelTransaction(String transactionId) {
        PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(PlatformTransaction transaction) {
                if(Log.isShowDebugLog()){
                    Log.e(TAG, "canceled transation : " + transaction.getId());
                }
            }

            @Override
            public void onError(PlatformError error) {
                if(Log.isShowDebugLog()){
                    Log.e(TAG, "cancel transaction error");
                }
            }
        });
    }
    
    /**
     * Splits message on the regular expression s with limit 0, which drops trailing empty strings.
     * Example: separate(",", "a,b,,") returns [a, b].
     */
    @SuppressWarnings("rawtypes")
    private List separate(String s, String message){
    	List<String> array = new ArrayList<String>();
    	String[] messageArray = message.split(s,0);
    	for (int i=0; i<messageArray.length; i++){
    		array.add(messageArray[i]);
    	}
    	return array;
    }
    
    /**
     * Reports the native cache-updated flag.
     */
    public static boolean getCacheStatus() {
    	return getUpdatedCProxyCache();
    }
    
    /**
     * Sets the native cache-updated flag; the boolean returned by the native setter is ignored.
     */
    public static void setCacheStatus(boolean updated) {
    	setUpdatedCProxyCache(updated);
    	return;
    }
}

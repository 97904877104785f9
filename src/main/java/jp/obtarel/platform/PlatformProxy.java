package jp.obtarel.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.ad.RalnevanAdOfferwall;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotCrittercism;
import jp.obtarel.dot.DotWebViewClient;
import jp.obtarel.dot.PlatformProxyUtil;

/**
 * <p>
 * This class intermediates between the Ralnevan platform SDK and the app.
 * It wraps the SDK calls and passes their results back through
 * {@link PlatformSuccessCallback}.
 */
public class PlatformProxy {

    private static final String TAG = "PlatformProxy";

    private static boolean _init = false;
    
    public static void loadLibrary(){}
    
    /**
     * Fixed to true, so the isJP() checks in the login listener reduce to the
     * PlatformProxyUtil.Logined flag.
     */
    public static boolean isJP(){
    	return true;
    }
    
    public static boolean isJP_IGR(){
    	return false;
    }

    /**
     * Single slot; a new registration replaces the previous callback.
     */
    private static PlatformNotificationCenterCallback _callback = null;

    private static PlatformDashboardListener _dashboardListener = null;
    private static RalnevanDashboardObserver _observer = null;

    /**
     * Flag to indicate if platform is initialized.
     * @return boolean flag to indicate if platform is initialized.
     */
    public static boolean isInitialized() {
        return _init;
    }

    /**
     * Get Ralnevan instance and handle some UI event.
     * @param activity Activity instance.
     * @param region Ralnevan region.
     * @param serverType server type.
     * @param appVersion not used.
     * @param appId application id.
     * @param consumerKey consumer key of the application.
     * @param consumerSecret consumer secret of the application.
     * @param showSplashScreen display Ralnevan splash screen or not.
     */
    public static void platformInitialize(final Activity activity, int region, ServerType serverType, String appVersion,
                                          String appId, String consumerKey, String consumerSecret, boolean showSplashScreen) {
        // The int region is converted by Region.fromInt before any other SDK call, because
        // onCreate and the observers below need an initialized SDK.
        Ralnevan.initialize(Ralnevan.Region.fromInt(region),
                serverType.getMode(),
                consumerKey, consumerSecret, appId, activity, showSplashScreen);
        Ralnevan.onCreate(activity);
        // The splash is hidden straight away, whatever showSplashScreen asked for.
        Ralnevan.hideSplashScreen();
        addPlatformDashboardObserver();
        // Requires the activity to be a Dot. The cast happens later, when a push arrives, not
        // here.
        PlatformProxy.setRemoteNotificationListener(activity);
        // Set last, so isInitialized() turns true only after every step above has returned. No
        // shown code resets it.
        _init = true;
    }

    public static void addObserver_AuthNotifications_UserLogout(PlatformNotificationCenterCallback callback) {
        _callback = callback;
    }

    /**
     * Login progress of the platform listener. Only IDLE, REQUIRED and COMPLETE are assigned
     * below; checkProgress acts on REQUIRED and COMPLETE only.
     */
    private enum LOGIN_STAT{
    	IDLE, REQUIRED, COMPLETE, CANCELED
    }

    /**
     * Does nothing; login is handled through setPlatformProxyListener.
     */
    public static void platformLogin(final Activity activity , final PlatformSuccessCallback callback){    
    }

    public static void setPlatformProxyListener(final Activity activity , final PlatformSuccessCallback callback){
    	setRalnevanPlatformListener(activity, callback);
    	DotCrittercism.Log.i("platformproxy", "platformLogin");
    }
    private static Ralnevan.PlatformListener mPlatformListener = null;
    private static void setRalnevanPlatformListener(final Activity activity, final PlatformSuccessCallback callback){
	    // The listener is built only on the first call. Later calls reuse it, so the activity and
	    // callback captured by that first call stay in effect for every later login event.
	    if(mPlatformListener==null){
	    	mPlatformListener = new Ralnevan.PlatformListener() {
				// Starts as true, so a login result is acted on at once and does not wait for
				// onSplashComplete.
				boolean mSplashCompleted = true;

				private LOGIN_STAT mLoginStat = LOGIN_STAT.IDLE;

				@Override
				public void onLoginComplete(final String normalizedUserId) {
					DotCrittercism.Log.i("platformproxy", "onLoginComplete");
					mLoginStat = LOGIN_STAT.COMPLETE;
					// The user id is stored before checkProgress, so it is already set when
					// callback.onSuccess runs.
					DotWebViewClient.UserId = normalizedUserId;
					checkProgress();
				}

				@Override
				public void onLoginError(final com.ralnevan.android.Error error) {
					DotCrittercism.Log.i("platformproxy", "onLoginError");
					callback.onError(new PlatformError(error));
				}

				@Override
				public void onLoginCancel() {
					DotCrittercism.Log.i("platformproxy", "onLoginCancel");
					// Same rule as the success path: with isJP() true, a cancel reaches the
					// callback only while PlatformProxyUtil.Logined is false.
					if(!isJP() || !PlatformProxyUtil.Logined) {
						callback.onCancel();
					}
				}

				@Override
				public void onLoginRequired() {
					DotCrittercism.Log.i("platformproxy", "onLoginRequired");
					mLoginStat = LOGIN_STAT.REQUIRED;
					checkProgress();
				}

				@Override
				public void onSplashComplete() {
					DotCrittercism.Log.i("platformproxy", "onSplashComplete");
					mSplashCompleted = true;
					checkProgress();
				}

				// Runs after every state change. REQUIRED opens the login dialog. COMPLETE hides
				// the splash and reports success. Both happen only once the splash flag is set, so
				// whichever event arrives last triggers the step.
				private void checkProgress() {
					if (mLoginStat == LOGIN_STAT.REQUIRED && mSplashCompleted) {
						Ralnevan.showLoginDialog(AppConfig.getLoginDialogCancelable());
					}
					if (mLoginStat == LOGIN_STAT.COMPLETE && mSplashCompleted) {
						// isJP() is fixed to true here, so success is reported only while
						// PlatformProxyUtil.Logined is false. Otherwise the login completes
						// without notifying the callback.
						if(!isJP() || !PlatformProxyUtil.Logined) {
							Ralnevan.hideSplashScreen();
							callback.onSuccess();
						}
					}
				}
			};
	    }

    	// Registered again on every call, using the activity given to this call, even when the
    	// listener object is reused.
    	Ralnevan.addPlatformListener(activity, mPlatformListener);
    }

    /**
     * execute logout dialog.
     * @param activity Activity instance.
     * @param callback result of this function.
     */
    public static void platformLogout(final Activity activity, final PlatformSuccessCallback callback) {
        Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
                if (_callback!=null) {
                    // The logout observer is told after the caller's own callback, with a null
                    // payload.
                    _callback.onPlatformNotificationReceived(null);
                }
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * pop up contact web view.
     */
    public static void platformContact() {
        Service.openDocument(Service.DocumentType.CONTACT, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * pop up legal web view.
     */
    public static void platformLegal() {
        Service.openDocument(Service.DocumentType.LEGAL, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Notify platform activity#onStart function is called.
     * @param activity Activity instance.
     */
    public static void start(Activity activity) {
        Ralnevan.onStart(activity);
        // Re-registers the shared listener against the activity being started. Nothing is
        // registered until setPlatformProxyListener has created the listener.
        if (mPlatformListener != null) {
            Ralnevan.addPlatformListener(activity, mPlatformListener);
        }
    }

    /**
     * Notify platform activity#onPause function is called.
     * @param activity Activity instance.
     */
    public static void pause(Activity activity) {
        Ralnevan.onPause(activity);
    }

    /**
     * activity#onResume function is called.
     * @param activity Activity instance.
     */
    public static void resume(Activity activity) {
        Ralnevan.onResume(activity);
    }

    /**
     * Notify platform activity#onStop function is called.
     * @param activity Activity instance.
     */
    public static void stop(Activity activity) {
        Ralnevan.onStop(activity);
    }

    /**
     * Notify platform activity#onRestart function is called.
     * @param activity Activity instance.
     */
    public static void restart(Activity activity) {
        Ralnevan.onRestart(activity);
    }

    /**
     * Notify platform activity#onDestroy function is called.
     * @param activity Activity instance.
     */
    public static void destroy(Activity activity) {
        // The observer is removed first and the field cleared, so a later initialize or
        // setPlatformDashboardListener starts with a new one.
        removePlatformDashboardObserver();
        Ralnevan.onDestroy(activity);
    }

    /**
     * No functionality for android.
     * @param activity
     * @param callback
     */
    public static void userUpgrade(Activity activity, final PlatformSuccessCallback callback) {
    }

    /**
     * return login user data.
     * @param callback return user data when login success. Or return error when failed.
     */
    public static void getCurrentUser(final PlatformSuccessCallback callback) {
        People.getCurrentUser(null, new People.OnGetUserComplete() {
            @Override
            public void onSuccess(User user) {
                callback.onSuccess(new PlatformUser(user));
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * get remote enabled toggle value.
     * @param callback receives the toggle value, or a platform error.
     */
    public static void getRemoteNotificationsEnabled(final PlatformSuccessCallback callback) {
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess(boolean enabled) {
                callback.onSuccess(enabled);
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * set remote enabled toggle value.
     * @param on remote enabled toggle value.
     * @param callback success without value, or a platform error.
     */
    public static void setRemoteNotificationsEnabled(boolean on, final PlatformSuccessCallback callback) {
        RemoteNotification.setRemoteNotificationsEnabled(on, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * Open the profile page of the given user.
     * @param activity
     * @param userId user ID of user
     * @param callback no return parameter.
     */
    public static void openUserProfile(final Activity activity, String userId, final PlatformSuccessCallback callback) {
        com.ralnevan.android.social.common.Service.openUserProfile(userId, new com.ralnevan.android.social.common.Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                callback.onDismiss();
            }
        });
    }

    /**
     * continue transaction.
     * @param activity
     * @param orderno
     * @param callback
     * if success, return platform transaction
     * if cancel, no return message
     * if error, return platform error.
     */
    public static void continueTransaction(final Activity activity, final String orderno, final PlatformSuccessCallback callback) {
        Debit.continueTransaction(orderno, new Debit.OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                callback.onSuccess(new PlatformTransaction(transaction));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * cancel transaction.
     * @param orderno
     * @param callback if success, return platform transaction. If error, return platform error.
     */
    public static void cancelTransaction(String orderno, final PlatformSuccessCallback callback) {
        Debit.cancelTransaction(orderno, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                callback.onSuccess(new PlatformTransaction(transaction));
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * open bank dialog.
     * @param activity
     * @param callback notified when the dialog is dismissed.
     */
    public static void openBankDialog(Activity activity, final PlatformSuccessCallback callback){
        com.ralnevan.android.social.common.Service.showBankUi(new com.ralnevan.android.social.common.Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                callback.onDismiss();
            }
        });
    }

    /**
     * get current balance of user.
     * @param callback if success, give the balance. If error, give platform error.
     */
    public static void getBalance(final PlatformSuccessCallback callback) {
        Account.getBalance(new Account.OnGetBalanceComplete() {
            @Override
            public void onSuccess(int balance) {
                callback.onSuccess(balance);
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }


    
    /**
     * create a balance button to show point of user.
     * @param activity
     * @param rect size of balance button.
     * @param callback receives the balance button.
     */
    public static void getBalanceButton(Activity activity, WGFViewRect rect, PlatformSuccessCallback callback) {
        // Only the size of rect is used; the button rect always starts at 0,0, so placement is
        // left to the caller.
        Rect r = new Rect(0,0,rect.width, rect.height);
        PlatformBalanceButton button = new PlatformBalanceButton(com.ralnevan.android.social.common.Service.getBalanceButton(r));
        button.setClickable(true);
        callback.onSuccess(button);
    }

    /**
     * Does nothing.
     * @param activity
     * @param rect
     * @param callback
     */
    public static void getBalanceLabel (final Activity activity, WGFViewRect rect, PlatformSuccessCallback callback) {
        // JP does not display balance label
        return;
    }

    /**
     * open web top page.
     * @param activity
     * @param callback no return information
     */
    public static void showCommunity(final Activity activity, final PlatformSuccessCallback callback) {
        com.ralnevan.android.social.common.Service.launchPortalApp(new com.ralnevan.android.social.common.Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                callback.onDismiss();
            }
        });
    }

    /**
     * authorize token and return authorized token in success callback.
     * @param token: unauthorized token
     * @param callback return authorized token in success callback.
     */
    public static void authorizeToken(String token, final PlatformSuccessCallback callback) {
        Auth.authorizeToken(token, new Auth.OnAuthorizeTokenComplete() {
            @Override
            public void onSuccess(String token) {
                callback.onSuccess(token);
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * return market code of market.
     * @return market code.
     */
    public static String getMarketCode() {
        // Market codes other than the two handled map to "none". Example: GOOGLE_ANDROID_MARKET
        // gives "googleplay", RALNEVAN gives "mbga".
        String res = "none";

        Ralnevan.MarketCode code = Ralnevan.getMarketCode();
        switch (code) {
            case GOOGLE_ANDROID_MARKET:
                res = "googleplay";
                break;
            case RALNEVAN:
                res = "mbga";
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * return sdk version number.
     * @return sdk version number.
     */
    public static String getSdkVersion() {
        return Ralnevan.getSdkVersion().toString();
    }

    public static void facebookPublishInstallAsync(Context context, String appId) {

    }

    /**
     * set PushNotification Listener to receive PUSH.
     * @param activity Activity instance.
     * @return boolean flag to indicate if basis succeed.
     */
    public static boolean setRemoteNotificationListener(final Activity activity) {
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
            @Override
            public void handleReceive(Context context, Intent intent) {
                // Throws ClassCastException at push time if the activity passed at setup is not a
                // Dot.
                Dot appController = (Dot) activity;
                // While the game is paused, the push is shown in the status bar and the flag
                // records that it was handed to the OS. While running, nothing is displayed and
                // the flag is cleared.
                if (appController.isPaused()) {
                    RemoteNotification.displayStatusBarNotification(context, intent);
                    appController.setWasSentToOS(true);
                } else {
                    appController.setWasSentToOS(false);
                }
            }
        });
        // Always true; a failure inside setListener would surface as an exception, not as false.
        return true;
    }

    

    public static void easyLoginInput(String nickname,String birthday,int gender,PlatformSuccessCallback callback){

    }
    
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	return false;
    }
    
    public static void sendAdCustomEvent(String eventID, final PlatformSuccessCallback callback) {
        RalnevanAdEventReporter.sendCustomEvent(eventID, new RalnevanAdEventReporter.OnSendCustomEventComplete() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * Tag shared by showAdIconListView and hideAdIconListView to find the icon list inside the
     * frame view. Both must use this same value.
     */
    private static final int iconListViewTag = 123456789;

    public static void showAdIconListView(
            final Activity activity,
            int frameID,
            final String position,
            final PlatformSuccessCallback callback) {

        RalnevanAd.FrameId frameIDs[] = RalnevanAd.FrameId.values();

        // frameID indexes FrameId.values(), so it must be from 0 to values().length - 1. Anything
        // else throws ArrayIndexOutOfBoundsException.
        final RalnevanAdIconListView iconListView = new RalnevanAdIconListView(activity, frameIDs[frameID]);

        iconListView.setAdListener(new RalnevanAdListener() {
            @Override
            public void onReceiveAd(RalnevanAd ad) {
                ViewGroup contentViewgroup = ((Dot) activity).getGameViewController().getFrameView();
                // At most one tagged icon list is added to the frame. A later successful load
                // finds the existing one, adds nothing, and still reports success.
                if (contentViewgroup.findViewWithTag(iconListViewTag) == null) {
                    ViewGroup webview = ((Dot) activity).getGameViewController().getWebView();
                    int iconListHeight = RalnevanAdIconListView.getHeightPixels(activity);
                    // "bottom" places the bar at the web view's height, just below it; any other
                    // string places it at the top. Example: a web view 1280 pixels high gives y =
                    // 1280. position must not be null.
                    int y = position.equals("bottom") ? webview.getHeight() : 0;

                    // Width follows the web view; height is the SDK's icon list height for this
                    // activity.
                    WGFViewRect rect = new WGFViewRect(0, y, webview.getWidth(), iconListHeight);
                    iconListView.setLayoutParams(rect.getLayoutParams());
                    iconListView.setTag(iconListViewTag);
                    contentViewgroup.addView(iconListView);
                }
                callback.onSuccess();
            }

            @Override
            public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                // The SDK error code name is carried only in the description text.
                error.setDescription("showAdIconListView Error: " + errorCode.name());
                callback.onError(new PlatformError(error));
            }

            @Override
            public void onLeaveApplication(RalnevanAd ad) {
            }

            @Override
            public void onPresentScreen(RalnevanAd ad) {
            }

            @Override
            public void onDismissScreen(RalnevanAd ad) {
            }
        });
        iconListView.loadAd();
    }

    public static void hideAdIconListView(Activity activity) {
        ViewGroup contentViewgroup = ((Dot) activity).getGameViewController().getFrameView();
        // Does nothing when no icon list with the tag is in the frame, so calling it twice is
        // harmless.
        RalnevanAdIconListView iconListView = (RalnevanAdIconListView) contentViewgroup.findViewWithTag(iconListViewTag);
        if (iconListView != null) {
            contentViewgroup.removeView(iconListView);
        }
    }

    public static void showAdPopupDialog(Activity activity, int frameID, final PlatformSuccessCallback callback) {
        // Same index rule as for the icon list: frameID must be a valid FrameId ordinal.
        RalnevanAd.FrameId frameIDs[] = RalnevanAd.FrameId.values();

        final RalnevanAdPopupDialog popupDialog = new RalnevanAdPopupDialog(activity, frameIDs[frameID]);

        popupDialog.setAdListener(new RalnevanAdListener() {
            @Override
            public void onReceiveAd(RalnevanAd ad) {
                popupDialog.show();
                callback.onSuccess();
            }

            @Override
            public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                error.setDescription("showAdPopupDialog Error: " + errorCode.name());
                callback.onError(new PlatformError(error));
            }

            @Override
            public void onLeaveApplication(RalnevanAd ad) {
            }

            @Override
            public void onPresentScreen(RalnevanAd ad) {
            }

            @Override
            public void onDismissScreen(RalnevanAd ad) {
            }
        });

        ((Dot) activity).getGameViewController().setPopupDialog(popupDialog);
        // The dialog is handed to the game view controller before loading starts, so the
        // controller already holds it when onReceiveAd shows it.
        popupDialog.loadAd();
    }

    public static void showAdOfferwall(
            final Activity activity,
            int frameID,
            final String title,
            final String networkErrorMessage,
            final String defaultErrorMessage,
            final PlatformSuccessCallback callback) {

        // Same index rule: frameID must be a valid FrameId ordinal.
        RalnevanAd.FrameId frameIDs[] = RalnevanAd.FrameId.values();

        final RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(activity, frameIDs[frameID]);

        offerwall.setAdListener(new RalnevanAdListener() {
            @Override
            public void onReceiveAd(RalnevanAd ralnevanAd) {
                offerwall.show();
                callback.onSuccess();
            }

            @Override
            public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                String message = "";
                // Only NETWORK_ERROR uses networkErrorMessage; every other code shows
                // defaultErrorMessage.
                switch (errorCode) {
                    case NETWORK_ERROR:
                        message = networkErrorMessage;
                        break;
                    default:
                        message = defaultErrorMessage;
                        break;
                }
                (new AlertDialog.Builder(activity))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();

                // The alert is shown to the user before the error reaches the callback. The
                // callback still receives the code name.
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                error.setDescription("showAdOfferwall Error: " + errorCode.name());
                callback.onError(new PlatformError(error));
            }

            @Override
            public void onLeaveApplication(RalnevanAd ad) {
            }

            @Override
            public void onPresentScreen(RalnevanAd ad) {
            }

            @Override
            public void onDismissScreen(RalnevanAd ad) {
            }
        });
        ((Dot) activity).getGameViewController().setOfferwall(offerwall);
        // The offerwall is handed to the game view controller before loading, as with the popup
        // dialog.
        offerwall.loadAd();
    }

    /**
     * check login state.
     */
    public static void checkLoginStatus() {
    	Ralnevan.checkLoginStatus();
    }

    /**
     * Does nothing.
     * @param callback platform proxy callback.
     */
    public static void addPlatformBalanceUpdateObserver(PlatformSuccessCallback callback) {
        return;
    }

    /**
     * Each call removes the observer added before, then builds and adds a new one, so one at most
     * is registered.
     */
    public static void addPlatformDashboardObserver() {
        removePlatformDashboardObserver();
        _observer = new RalnevanDashboardObserver() {
            @Override
            public void onDashboardOpen() {
                // The dashboard listener may be unset; events are dropped until
                // setPlatformDashboardListener supplies one.
                if (_dashboardListener != null) {
                    _dashboardListener.onReceiveDashboardOpen();
                }
            }

            @Override
            public void onDashboardDismiss() {
                if (_dashboardListener != null) {
                    _dashboardListener.onReceiveDashboardDismiss();
                }
            }
        };

        NotificationCenter.addObserver(_observer);
    }

    public static void removePlatformDashboardObserver() {
        // Clearing the field lets setPlatformDashboardListener or addPlatformDashboardObserver
        // register a fresh observer later.
        if (_observer != null) {
            NotificationCenter.removeObserver(_observer);
            _observer = null;
        }
    }

    /**
     * Does nothing.
     */
    public static void removePlatformBalanceUpdateObserver() {
        return;
    }

    public static void setPlatformDashboardListener(PlatformDashboardListener dashboardListener, PlatformSuccessCallback callback) {
        // Any exception from adding the observer, or thrown by callback.onSuccess itself, is
        // passed to callback.onError with its toString as description.
        try {
            // Adds an observer only when none exists, so the listener can be set before
            // initialization or after destroy.
            if (_observer == null) {
                addPlatformDashboardObserver();
            }
            _dashboardListener = dashboardListener;
            callback.onSuccess();
        } catch (Exception e) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setDescription(e.toString());
            callback.onError(new PlatformError(error));
        }
    }

    public static void resetPlatformDashboardListener() {
        if (_dashboardListener != null) {
            _dashboardListener = null;
        }
    }

    /**
     * open the inviter dialog to invite.
     * @param message: meaasge to invite.
     * @param imgURL: image in message.
     * @param callback: return the ids of inivted user.
     */
    public static void openPlayerInviter(String message, String imgURL, final PlatformSuccessCallback callback) {
        com.ralnevan.android.social.common.Service.openPlayerInviter(
                message, imgURL, new com.ralnevan.android.social.common.Service.OnPlayerInviterComplete() {
                            @Override
                            public void onInviteSent(List<String> ids) {
                                callback.onInviteSent(ids);
                            }

                            @Override
                            public void onDismiss () {
                                callback.onDismiss();
                            }
                        });
    }
}

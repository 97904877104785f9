/*
 * Hosts a full-screen web dashboard inside the app and reports back to whoever opened it. show()
 * registers the caller's receiver for a local result broadcast and starts this activity with an
 * optional response id, start URL and POST body. onCreate inflates layouts looked up by name,
 * wraps a RalnevanWebView in a LoadingLayout and loads the first page. DashboardWebViewClient
 * turns portal page events into progress, badge, purchase, mail, login and close handling, and the
 * footer buttons drive back, reload and dismiss. The exit paths go through sendResult, which
 * broadcasts the response id, a ResultType and a completion flag to that receiver.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkWebViewClient;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.BalanceUpdater;
import com.ralnevan.android.jp.NotificationBadgeUpdater;
import com.ralnevan.android.jp.widget.BadgeView;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.jp.widget.PortalWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.ui.LoadingLayout;
import com.ralnevan.android.ui.LoadingLayout.LoadingListener;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class RalnevanDashboardActivity extends RalnevanUiActivity implements
		LoadingListener {

	/**
	 * Sent in the result broadcast under "result_type"; the code here only ever sends DISMISS.
	 */
	public enum ResultType {
		DISMISS, ERROR
	}

	/**
	 * One client per web view; its two flags carry state from one page event to a later one.
	 */
	protected class DashboardWebViewClient extends PortalWebViewClient {

		/**
		 * When true, the next finished page wipes the back history and the flag resets, so it
		 * applies to a single load.
		 */
		private boolean clearHistoryPending = false;
		/**
		 * Remembers whether the latest navigation the parent client let through went to /_logout,
		 * so a later please_login redirect can also mark the session logged out.
		 */
		private boolean logoutPending = false;

		public DashboardWebViewClient(final WebView webView) throws SDKException {
			super(webView);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.verbose(TAG, "onPageStarted=" + url);
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// Flush Cookies to storage
			CookieSyncManager.getInstance().sync();
			
			// History is cleared before the back button is recomputed, so the button's enabled
			// state matches what goBack can actually do.
			if (clearHistoryPending) {
				view.clearHistory();
				clearHistoryPending = false;
			}
			hideProgress();
			backButton.setEnabled(view.canGoBack());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.error(TAG, "onReceivedError" + errorCode + ":" + description);
			Logger.verbose(TAG, " in " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Stops the failing load and hides the overlay that onPageStarted showed.
			view.stopLoading();
			hideProgress();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			Logger.verbose(TAG, "shouldOverrideUrlLoading" + url);
			if (super.shouldOverrideUrlLoading(view, url)) {
				// url overriding is handled by the parent client
			} else {
				if ("/_logout".equalsIgnoreCase(Uri.parse(url).getPath())) {
					logoutPending = true;
				} else {
					logoutPending = false;
				}
				result = false;
			}
			return result;
		}

		@Override
		protected void onLoginRequired(final String url) throws SDKException {
			// Only URLs carrying a please_login query key act; any other login-required URL is
			// ignored. The logged-out state is recorded before dismiss() broadcasts the result.
			final Bundle urlBundle = UrlUtils.parseUrlParams(url);
			if (urlBundle.containsKey("please_login")) {
				if (logoutPending) {
					LoginController.getInstance().setLoggedIn(false);
				}
				dismiss();
			}
		}

		@Override
		protected void onLoginComplete(final String url) throws SDKException {
			// not used
		}

		@Override
		protected void onRegistrationComplete(final String url) throws SDKException {
			// not used
		}

		@Override
		protected void onUpgradeComplete(final String url) throws SDKException {
			// not used
		}

		@Override
		protected void onLogout(final String url) throws SDKException {
			// Both callbacks do nothing: the logout itself is delegated to LoginController along
			// with this activity's client, and the dashboard stays open.
			LoginController.getInstance().logout(new Ralnevan.OnLogoutComplete() {
				@Override
				public void onSuccess() {
					// do nothing
				}

				@Override
				public void onCancel() {
					// do nothing
				}
			}, webViewClient);
		}

		@Override
		protected void onPurchase(final String url) throws SDKException {
			// The purchase runs only when order_id is present; the other three values may be null.
			// Example: "...?order_id=7&product_id=p&type=t&unit_price=100" passes "7", "p", "t"
			// and "100". Success, cancel and failure each open a result page under the base URL,
			// while onError loads nothing.
			final Bundle urlBundle = UrlUtils.parseUrlParams(url);
			Logger.verbose(TAG, "urlBundle=" + urlBundle);
			if (urlBundle.containsKey("order_id")) {
				final String orderId = urlBundle.getString("order_id");
				final String productId = urlBundle.getString("product_id");
				final String type = urlBundle.getString("type");
				final String unitPrice = urlBundle.getString("unit_price");
				if (canUseBilling(url)) {
					GoogleInAppBillingV3Controller.getInstance().purchase(orderId, productId,
							type, unitPrice,
							new GoogleInAppBillingV3Controller.PurchaseCallback() {

								@Override
								public void onSuccess(final int errorCode,
										final String errorMessage) {
									showCompletePage(GoogleInAppBillingV3Controller.getSuccessPath());
								}

								@Override
								public void onCancel(final int errorCode,
										final String errorMessage) {
									showCompletePage(GoogleInAppBillingV3Controller.getCancelPath());
								}

								@Override
								public void onFailure(final int errorCode,
										final String errorMessage) {
									showCompletePage(GoogleInAppBillingV3Controller.getFailurePath());
								}

								@Override
								public void onError(final int errorCode,
										final String errorMessage) {
									// nothing to show
								}

								// The session is refreshed before the URL is built; any
								// SDKException from the refresh or the config skips the page and
								// is only logged.
								private void showCompletePage(final String path) {
									try {
										LoginController.getInstance().refreshSession();
										final String completeUrl = ServerConfig
												.getInstance().getBaseUrl() + path;
										DashboardWebViewClient.this.openUrl(completeUrl);
									} catch (final SDKException e) {
										Logger.warn(TAG,
												"cannot show coin purchase complete page.",
												e);
									}
								}
							});
				}
			}
		}

		@Override
		protected void onMailTo(final String url) {
			// Goes through the proxy activity, which refuses targets inside this package and
			// starts the mail app in a new task.
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse(url));
			RalnevanProxyActivity.startActivityViaProxy(
					RalnevanDashboardActivity.this, intent);
		}

		@Override
		protected void onBadgeUpdated(final int badgeCount, final int inboxCount)
				throws SDKException {
			// Each view may be null, and its update is then skipped. An inbox count of 0 or less
			// hides the image with INVISIBLE, which keeps its layout space.
			if (badgeView != null) {
				badgeView.setCount(badgeCount);
			}
			if (badgeImage != null) {
				if (inboxCount > 0) {
					badgeImage.setVisibility(ImageView.VISIBLE);
				} else {
					badgeImage.setVisibility(ImageView.INVISIBLE);
				}
			}
		}

		@Override
		protected void onDone(final String url) {
			// Unlike dismiss(), the close paths report hasCompleted as true and post no
			// DASHBOARD_DISMISS notification.
			sendResult(ResultType.DISMISS, true);
			finish();
		}

		@Override
		protected void onClose(final String url) {
			sendResult(ResultType.DISMISS, true);
			finish();
		}

		@Override
		protected void onLoadingStarted() {
			showProgress();
		}

		@Override
		protected void onLoadingFinished() {
			hideProgress();
		}

		@Override
		protected void onExternalCommand(String url) {
			// not used here
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the SDK is not ready the main app is relaunched, but setup below still continues.
		if (!Ralnevan.isReady()) {
			relaunchMainApp(this);
		}

		// Extras as written by show(); each may be absent and then reads as null.
		responseId = getIntent().getStringExtra("response_id");
		String url = getIntent().getStringExtra("default_url");
		byte[] post = getIntent().getByteArrayExtra("post_data");
		Logger.debug(TAG, "Dashboard Activity onCreate called. responseId=" + responseId);
	
		try {
			// our overlay layout
			final int layoutId = this.getResources().getIdentifier(
					"ralnevan_dashboard", "layout", this.getPackageName());
			// Layouts and ids are looked up by resource name at runtime, so they come from the
			// host app's package.
			rootLayout = (RelativeLayout) LayoutInflater
					.from(RalnevanDashboardActivity.this).inflate(
							layoutId, null);

			// set in the web view
			final int webViewHolderId = this
					.getResources()
					.getIdentifier("ralnevan_dashboard_webview_holder",
							"id", this.getPackageName());
			final LinearLayout webViewHolder = (LinearLayout) rootLayout
					.findViewById(webViewHolderId);

			// The client is bound to the web view before it is attached; if the holder is missing,
			// the page still loads but is not shown.
			this.webView = new RalnevanWebView(this);
			this.webViewClient = new DashboardWebViewClient(this.webView);
			this.webView.setWebViewClient(this.webViewClient);
			if (webViewHolder != null) {
				webViewHolder.addView(this.webView);
			} else {
				Logger.warn(TAG, "Webview holder is null!!");
			}
			
			// Allow image upload from a file dialog
			this.webView.setWebChromeClient(new FileChooserChromeClient());

	    // bindFooter must run before bindButtonListeners and before any page finishes, because it
	    // assigns the buttons those methods use.
	    this.bindFooter();

			setupFooterStub();

	    progressView = (LinearLayout) rootLayout.findViewById(resolveId("ralnevan_dashboard_progress_view"));
	    
	    // Called only after progressView is set, so the overlay starts hidden.
	    hideProgress();

	    RelativeLayout header = (RelativeLayout) rootLayout.findViewById(resolveId("ralnevan_dashboard_header"));
	    if(header != null){
	    	setupHeader(header);
	    }
	
			// our loading layout
			final LoadingLayout loadingLayout = new LoadingLayout(this);
			// The loading layout wraps the whole dashboard and reports to this activity as its
			// LoadingListener.
			loadingLayout.setListener(this);
			loadingLayout.addView(rootLayout);
			setContentView(loadingLayout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			bindButtonListeners();
			
    	if(url == null){
    		loadDashboardUrl();
    	}else{
    		if(post != null && post.length > 0){
    			webView.postUrl(url, post);
    		}else{
    			loadValidatedUrl(url);	
    		}
    		
    	}
			
		} catch (SDKException exception) {
			// This has to go somewhere
			exception.printStackTrace();
		}

	}

  private void bindFooter(){
    // Each control is found by id name. The back button stays disabled until onPageFinished
    // reports history, and the back-to-game icon is replaced by the app's launcher icon.
    footerView = rootLayout.findViewById(resolveId("ralnevan_dashboard_footer"));
    
    backToGameButton = findButton(resolveId("ralnevan_footer_back_to_game"));
    reloadButton = findButton(resolveId("ralnevan_footer_reload"));
    backButton = findButton(resolveId("ralnevan_footer_back"));
    backButton.setEnabled(false);
    
    // Overwrite image with the application's launcher icon
		ImageView backToGameIcon = (ImageView) rootLayout.findViewById(resolveId("ralnevan_footer_back_to_game_icon"));
    
    backToGameIcon.setImageDrawable(this.getPackageManager().getApplicationIcon(
        this.getApplicationInfo()));
    
  }

	private void setupFooterStub() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Static, so it survives this instance; read and reset through consumeResumedFlag.
		RalnevanDashboardActivity.resumedFlag = true;
	}

	@Override
	protected void onStop() {
		// The web view cache, disk files included, is cleared on every stop. Badge and balance
		// refresh only when the activity is really finishing, and a RuntimeException there is
		// logged so the stop still completes.
		if (webView != null) {
			webView.clearCache(true);
		}
		if(isFinishing()){
			try{
				NotificationBadgeUpdater.getInstance().update();
				BalanceUpdater.getInstance().update();
			} catch(RuntimeException e){
				Logger.debug(TAG, "Could not update notification badge and/or balance.");
			}
		}
		super.onStop();
	}

	/**
	 * Read-and-reset: after one pause the first call returns true and the next returns false until
	 * another pause.
	 */
	public static boolean consumeResumedFlag() {
		final boolean temp = RalnevanDashboardActivity.resumedFlag;
		RalnevanDashboardActivity.resumedFlag = false;
		return temp;
	}

	/**
	 * Deliberately empty; super is not called.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
	}

	// ////////////////////////////////////////
	//
	// internal workings
	//
	// ////////////////////////////////////////

	public static String getResultAction() {
		// Example: "com.ralnevan.android.activity.RalnevanDashboardActivity.Result". The same
		// action is used by show's filter and by sendResult, so they must stay in step.
		return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
	}

	public static void show(final String responseId, final String defaultUrl,
			final String postData, final BroadcastReceiver receiver) {
		// Needs a current activity from ActivityStorage. The receiver is registered on the
		// application context's local broadcast manager, and only non-null arguments become
		// extras; postData becomes bytes in the platform default charset.
		NotificationCenter.postNotification(RalnevanDashboardObserver.DASHBOARD_OPEN, null);
		final IntentFilter filter = new IntentFilter();
		filter.addAction(getResultAction());
		final Activity activity = ActivityStorage.getInstance().getCurrentActivity();
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(receiver, filter);
		final Intent intent = new Intent();
		if (responseId != null) {
			intent.putExtra("response_id", responseId);
		}
		if (defaultUrl != null) {
			intent.putExtra("default_url", defaultUrl);
		}
		if (postData != null) {
			intent.putExtra("post_data", postData.getBytes());
		}
		intent.setClass(activity, RalnevanDashboardActivity.class);
		activity.startActivity(intent);
	}

	private static String TAG = "RalnevanDashboardActivity";

	private static boolean resumedFlag = false;

	protected WebView webView;
	private SdkWebViewClient webViewClient;

  private BadgeView badgeView;
  private RelativeLayout rootLayout;
  private ImageView badgeImage;
  private View footerView;
    
	private String responseId;

	/**
	 * getLaunchIntentForPackage may return null; the resulting NullPointerException is turned into
	 * a RuntimeException.
	 */
	private static void relaunchMainApp(final android.app.Activity activity) {
		try {
			final Intent startMain = activity.getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							activity.getBaseContext().getPackageName());
			startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(startMain);
		} catch (final NullPointerException e) {
			throw new RuntimeException("No main activity found");
		}
	}
	
  private LinearLayout progressView;
  private ImageButton backToGameButton;
  private ImageButton reloadButton;
  private ImageButton backButton;
		
	/**
	 * Each listener is attached only when its button was found. Back steps back only when there is
	 * history, so it never closes the dashboard.
	 */
	private void bindButtonListeners(){
	    
	    if(backToGameButton != null){
		    backToGameButton.setOnClickListener(new View.OnClickListener() {
					
		    	/* (non-Javadoc)
		    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
		    	 */
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	    } 
	    
	    if(backButton != null){
	    	backButton.setOnClickListener(new View.OnClickListener() {	
		    	/* (non-Javadoc)
		    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
		    	 */
					@Override
					public void onClick(View v) {
						if(webView.canGoBack()){
							webView.goBack();
						}
					}
			});
	    
	    }
	    
	    if(reloadButton != null){
	    	reloadButton.setOnClickListener(new View.OnClickListener() {	
		    	/* (non-Javadoc)
		    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
		    	 */
					@Override
					public void onClick(View v) {
						webView.reload();
					}
			});
	    
	    }
		
	}
	
	/**
	 * Returns 0 when the host app defines no id by that name.
	 */
	private int resolveId(String name){
		return getResources().getIdentifier(name, "id", getPackageName());
	}
	
	private ImageButton findButton(int id){
		return (ImageButton) rootLayout.findViewById(id);
	}
	
  public void showProgress(){
    if(progressView != null){
      progressView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * INVISIBLE rather than GONE, so showing and hiding the overlay never reflows the layout.
   */
  public void hideProgress(){
    if(progressView != null){
      progressView.setVisibility(View.INVISIBLE);
    }
  }

	/**
	 * If the base URL cannot be read, the trace is printed and the web view stays empty.
	 */
	private void loadDashboardUrl() {
		try {
			final String prefix = ServerConfig.getInstance().getBaseUrl();
			final String dashboardUrl = prefix + "/_dashboard";
			this.webView.loadUrl(dashboardUrl);
		} catch (final SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A relative URL has a null scheme and is rejected like any other scheme that is not http or
	 * https; a syntax error only prints a trace.
	 */
	public void loadValidatedUrl(final String url) {
		URI uri;
		try {
			uri = new URI(url);
			if ("http".equalsIgnoreCase(uri.getScheme())
					|| "https".equalsIgnoreCase(uri.getScheme())) {
				this.webView.loadUrl(url);
			} else {
				Logger.error(TAG, "Invalid URL format");
				Logger.verbose(TAG, " in " + url);
			}
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends hasCompleted false, then posts DASHBOARD_DISMISS and finishes.
	 */
	public void dismiss() {
		sendResult(ResultType.DISMISS, false);
		NotificationCenter.postNotification(RalnevanDashboardObserver.DASHBOARD_DISMISS, null);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key walks web history first and closes the dashboard only when there is none.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			dismiss();
		}
	}

	/**
	 * The response id, which may be null, lets the receiver match the result to its request; the
	 * enum travels as a Serializable extra.
	 */
	public void sendResult(final ResultType resultType, final boolean hasCompleted) {
		LocalBroadcastManager
				.getInstance(getApplicationContext())
				.sendBroadcast(
						new Intent(getResultAction())
								.putExtra("response_id", responseId)
								.putExtra("result_type", resultType)
								.putExtra("has_completed", hasCompleted));
	}
	
	private void setupHeader(RelativeLayout header){
		
	}

	public static boolean canUseBilling(final String url) {
    // Depends only on billing availability; the url argument does not affect the answer.
    return GoogleInAppBillingV3Controller.isAvailable();
	}

	@Override
	public void setFooterVisible(final boolean isVisible) {
		// GONE, unlike the progress overlay, gives the footer's space back to the web view.
		if (isVisible) {
			if (footerView != null) {
				footerView.setVisibility(View.VISIBLE);
			}
		} else {
			if (footerView != null) {
				footerView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Handle result for file upload intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  // Handle the result of the 'choose file' dialog
	  if (requestCode == RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING && fileUploadCallback != null) {
	      // A cancelled pick or a missing intent yields null. The callback is called once and then
	      // cleared, so a later result with the same code never reaches a stale callback.
	      Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
	              : intent.getData();
	      fileUploadCallback.onReceiveValue(result);
	      fileUploadCallback = null;
	  }
	}
	
	// Callback for web file uploads
	private ValueCallback<Uri> fileUploadCallback;
	public void setFileUploadCallback(ValueCallback<Uri> callback) {
		fileUploadCallback = callback;
	}
	
	/**
	 * Allow file upload
	 */
	class FileChooserChromeClient extends WebChromeClient {
		public void openFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType, String capture) {
			// this is our handler that will pass the result to the web form
			setFileUploadCallback(uploadFile);
			// show image picker
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(i, RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING);
		}

		public void openFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType) {
			// The shorter overloads pass empty strings for the missing arguments.
			this.openFileChooser(uploadFile, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadFile) {
			this.openFileChooser(uploadFile, "", "");
		}
	}
}

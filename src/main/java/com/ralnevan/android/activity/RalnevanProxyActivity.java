/*
 * Trampoline activity that launches other intents for the app and routes incoming external
 * intents. The static start helpers wrap the target in an "OriginalIntent" extra, optionally with
 * a request code, and start this activity single-top. dispatch then strips URI grant flags,
 * refuses targets that resolve into this package, and starts the target, reporting results through
 * a static pending callback. An intent with no wrapped target is treated as an external link: it
 * may cancel a notification, then either broadcasts a known command path or relaunches the main
 * app when this is the task root. isReturnedBack tells onResume whether to wait for a launched
 * activity or to finish at once.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.I18n;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RalnevanProxyActivity extends Activity {

  /**
   * onLaunching runs just before startActivityForResult; onResult receives every result delivered
   * to this activity.
   */
  public interface ActivityResultCallback {
    public void onLaunching(RalnevanProxyActivity activity);
    public void onResult(RalnevanProxyActivity activity, int requestCode, int resultCode, Intent data);
  }
  
  public static final String URL_COMMAND_LOGIN_COMPLETE = "/login_complete";
  public static final String URL_COMMAND_SSO_RESPONSE = "/sso_response";
  public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";
  
  public static final String EXTRA_URL_COMMAND = "url_command";
  
  public static final String SDK_OUT_COMMAND = "sdk_out";
  public static final int REQUEST_CODE_FILE_UPLOADING = 1;
  
	/**
	 * Set by startActivityForResultViaProxy, cleared by startActivityViaProxy and copied into
	 * resultCallback when dispatch launches for a result; a second call before dispatch replaces
	 * the first.
	 */
	private static ActivityResultCallback pendingCallback;
	private ActivityResultCallback resultCallback;
	
	private boolean shouldFinish = false;
	private boolean isReturnedBack = false;
	
	private static final String TAG = "RalnevanProxyActivity";

  public static final String KEY_FROM_NOTIFICATION = "FromNotification";


	public static String getBroadcastAction() {
		// Example: "com.ralnevan.android.activity.RalnevanDashboardActivity.Command".
		return RalnevanDashboardActivity.class.getCanonicalName() + ".Command";
	}

	@Override
	public void onCreate(final Bundle b) {
		Logger.debug(TAG, "onCreate()");
		super.onCreate(b);
		dispatch(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		Logger.debug(TAG, "onNewIntent()");
		dispatch(intent);
	}

	@Override
	public void onResume(){
		Logger.debug(TAG, "onResume()");
		super.onResume();
		// Trace: dispatch sets isReturnedBack, so the first resume keeps the activity alive; the
		// launched activity covers it, onPause resets the flag, and the resume on return finishes
		// this activity.
		if (this.isReturnedBack) {
			Logger.debug(TAG, "I'm waiting you for come back...");
		}else{
			Logger.debug(TAG, "I'm going down.");
			this.shouldFinish = false;
			if(this.isFinishing()){
				Logger.debug(TAG, "This activity is finishing now.");
			}else{
				Logger.debug(TAG, "This activity is not finishing now, We will kill this here.");
				this.finish();
			}
		}
	}
	
	@Override
	public void onPause(){
		Logger.debug(TAG, "onPause()");
		super.onPause();
		
		if(this.isReturnedBack){
			this.isReturnedBack = false;
			Logger.debug(TAG, "setting mWillSkipFinishOnNextResume false");
		}
	}
	
	protected void dispatch(Intent intent){
		final Intent togo = intent.getParcelableExtra("OriginalIntent");
		
		// If the Intent contains another Intent, we need to launch that internally.
		if (togo != null){
			
			Logger.debug(TAG, "Starting Activity:" + togo);
			
			// URI permissions of this application are never handed on to the launched Activity.
			togo.setFlags(togo.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			
			//Make sure that we do not launch our own internal Activity.
			PackageManager manager = this.getPackageManager();
			// If any match belongs to this package, nothing launches; isReturnedBack stays false,
			// so the next resume finishes this activity.
			List<ResolveInfo> resolveInfos = manager.queryIntentActivities(togo, 0);
			
			if (resolveInfos != null) {
				List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
				for ( ResolveInfo resolveInfo : resolveInfos ) {
					if ( resolveInfo.activityInfo != null )
						activityInfos.add( resolveInfo.activityInfo );
				}
				
				String internalPackageName = this.getPackageName();
				
				for (PackageItemInfo info : activityInfos) {
					if (info.packageName.equals(internalPackageName)){
						Logger.error(TAG, "Cannot launch internal Activity:" + info.packageName + "/" + info.name);
						this.shouldFinish = true;
						this.isReturnedBack = false;
						return;
					}
				}
			}
			
			this.shouldFinish = true;
			this.isReturnedBack = true;
			
			// A request code of 0 means a plain launch, so a caller passing 0 to
			// startActivityForResultViaProxy also gets one.
			int requestCodeForResult = intent.getIntExtra("RequestCodeForResult", 0);
			
			try{
				if ( requestCodeForResult == 0 ){
					
					// Tag the intent with this application's id for the browser
					togo.putExtra("com.android.browser.application_id", getPackageName() );
					
					// Allow browser to handle through task stack
					togo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(togo);
					
				} else {
					this.resultCallback = pendingCallback;
					if (this.resultCallback != null)
						this.resultCallback.onLaunching(this);
					this.startActivityForResult(togo, requestCodeForResult);
				}
			}catch(ActivityNotFoundException e){
				Logger.debug(TAG, "No available activity for" + togo );
				Toast.makeText(this, I18n.translate("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
				// With no launch, the next resume finishes this activity instead of waiting.
				this.isReturnedBack = false;
			}
		}else{
			Logger.debug(TAG, "received a intent: from external app" + intent);
			String data = intent.getDataString();
			String url = data == null ? null : Uri.parse(data).getPath();
			
			//通知Barから来た情報の場合、Flag情報があれば、消す
      if (intent.hasExtra(KEY_FROM_NOTIFICATION)) {
        int notificationID = intent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationID);
      }
			
			Logger.debug(TAG, "isTaskRoot:" + this.isTaskRoot());
			// When other activities sit below this one, only the three command paths are broadcast
			// and other links are dropped.
			if(!this.isTaskRoot()){

				if (URL_COMMAND_SSO_RESPONSE.equals(url)
						|| URL_COMMAND_LOGIN_COMPLETE.equals(url)
						|| URL_BACK_FROM_AFF_APP_LAUNCH.equals(url)){
					LocalBroadcastManager
							.getInstance(getApplicationContext())
							.sendBroadcast(
									new Intent(getBroadcastAction())
											.putExtra(EXTRA_URL_COMMAND, data));
				}
			} else{
				// As task root, the app's launch intent is started with the incoming data, type
				// and all extras copied over.
				Intent startMain = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
				
				if(intent.getData() != null){
					if(intent.getType() != null){
						startMain.setDataAndType(intent.getData(), intent.getType());
					}else{
						startMain.setData(intent.getData());
					}
				}
				
				startMain.putExtras(intent);
				
				Logger.info(TAG, "booting main app: " + startMain);
				this.startActivity(startMain); 
			}
			this.isReturnedBack = false;
		}
	}

	public static void out(String url, Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivityViaProxy(context, i);
	}
	
	public static void startActivityViaProxy(Context proxy_context, final Intent togo){
		Logger.debug(TAG, "startActivity()");
		// Clears any earlier for-result callback so it is not attached to this plain launch. A
		// null context falls back to the current activity, and SINGLE_TOP delivers to an existing
		// top proxy through onNewIntent.
		pendingCallback = null;
		
		if(proxy_context == null){
			proxy_context = ActivityStorage.getInstance().getCurrentActivity();
		}
    
    Intent dispatchIntent = new Intent();
        
    dispatchIntent.putExtra("OriginalIntent", togo);
    dispatchIntent.setClassName(proxy_context.getPackageName(), RalnevanProxyActivity.class.getName());
    
    dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
    
    
    proxy_context.startActivity(dispatchIntent);			
	}
	
	public static void startActivityForResultViaProxy(Context proxy_context, final Intent togo, int requestCode, ActivityResultCallback callback){
		Logger.debug(TAG, "startActivityForResult()");
		pendingCallback = callback;
		
		if(proxy_context == null){
			proxy_context = ActivityStorage.getInstance().getCurrentActivity();
		}
    
    Intent dispatchIntent = new Intent();
    
    dispatchIntent.putExtra("OriginalIntent", togo);
    dispatchIntent.putExtra("RequestCodeForResult", requestCode);
    dispatchIntent.setClassName(proxy_context.getPackageName(), RalnevanProxyActivity.class.getName());
    
    dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
    
    proxy_context.startActivity(dispatchIntent);
	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results arrive only for launches made with a callback; with none, they are dropped.
    if (this.resultCallback != null) {
      this.resultCallback.onResult(this, requestCode, resultCode, data);
    }
  }
}

/*
 * Hands every broadcast it receives to the ad SDK's install receiver, which is a single instance
 * owned by this receiver.
 */
package jp.obtarel.fox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.appAdForce.android.InstallReceiver;

/**
 * 計測タグ：インストールレシーバー
 *
 */
public class Receiver extends BroadcastReceiver {

	private InstallReceiver mFoxReceiver = new InstallReceiver();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
    	/**
    	 * 計測タグ：インストールトラッキング
    	 */
		mFoxReceiver.onReceive(context, intent);
		
	}
}

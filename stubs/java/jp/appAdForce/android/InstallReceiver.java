/*
 * Stand-in for the F.O.X SDK's InstallReceiver (the SDK is not available here): the install
 * referrer of an INSTALL_REFERRER broadcast is recorded (see Records).
 */
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Records.add(context, "installReferrer", "referrer", intent.getStringExtra("referrer"));
    }
}

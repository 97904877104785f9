/*
 * Stand-in for Google Play services' InstanceIDListenerService (com.google.android.gms.iid), which is not
 * available here. The system starts the service with a "com.google.android.gms.iid.InstanceID" intent when the
 * app's tokens must be fetched again; the service calls onTokenRefresh and stops itself.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives token refreshes. */
public abstract class InstanceIDListenerService extends Service {
    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** The tokens of this app must be fetched again (InstanceID.getToken) and sent to the app's server. */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Not bindable: refreshes arrive as start commands. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which is not available
 * here. The system starts the service with a "com.google.android.c2dm.intent.RECEIVE" intent whose extras are
 * the message's data plus "from" (the sender). The service takes "from" out and passes the sender and the rest of
 * the data to onMessageReceived on a background thread, one message at a time, then stops itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Receives downstream messages. */
public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Called on a background thread for each message. */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
                    Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                }
                // Stops the service only if no later start came in meanwhile.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /** Not bindable: messages arrive as start commands. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}

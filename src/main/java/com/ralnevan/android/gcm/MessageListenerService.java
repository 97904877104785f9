/*
 * Receives GCM downstream messages, logs the sender and message text, and passes the raw data
 * bundle to the controller, which handles it on the main thread.
 */
package com.ralnevan.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralnevan.android.utils.Logger;

public class MessageListenerService extends GcmListenerService {
    private static final String TAG = "MessageListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Logger.verbose(TAG, "From: " + from);
        Logger.verbose(TAG, "Message: " + message);

        RemoteNotificationController.handleGcmMessage(this, from, data);
    }
}

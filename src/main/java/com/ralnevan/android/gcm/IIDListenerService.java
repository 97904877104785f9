/*
 * When the instance ID token is refreshed, asks the created controller to fetch a new token;
 * before creation nothing happens.
 */
package com.ralnevan.android.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        RemoteNotificationController rnc = RemoteNotificationController.getInstance();
        if (rnc != null) {
            rnc.refreshRegistration();
        }
    }
}

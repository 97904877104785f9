/*
 * Static front for remote notifications that passes every call to RemoteNotificationImpl.
 * Listener, client, payload-extraction and status-bar calls are forwarded whether or not
 * Ralnevan.isReady(). send and the two remote-notifications-enabled calls are forwarded only when
 * ready; otherwise they log and report RALNEVAN_NOT_INITIALIZED to their callback.
 * RemoteNotificationClient is a concrete base with no-op hooks that can be subclassed, and the
 * On...Complete interfaces carry the asynchronous results back.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.social.common.RemoteNotificationImpl;
import com.ralnevan.android.utils.Logger;

public class RemoteNotification {
    /**
     * Private constructor; the class is used only through its static members.
     */
    private RemoteNotification() {}

    public static interface RemoteNotificationListener {
        public void handleReceive(android.content.Context context, android.content.Intent intent);
    }

    /**
     * Forwarded whatever Ralnevan.isReady() returns, so a listener can be set before initialization.
     */
    public static void setListener(final RemoteNotificationListener listener) {
        if (Ralnevan.isReady()) {
            RemoteNotificationImpl.setListener(listener);
        } else {
            RemoteNotificationImpl.setListener(listener);
        }
    }

    /**
     * All three hooks are no-ops by default: tweakNotification changes nothing and both handle
     * methods return false, so a subclass overrides only the ones it needs.
     */
    public static class RemoteNotificationClient {
        public void tweakNotification(android.app.Notification notification, android.content.Context context,
                android.content.Intent intent) {}

        public boolean handleRegistration(android.content.Context context, android.content.Intent intent) {
            return false;
        }

        public boolean handleMessage(android.content.Context context, android.content.Intent intent) {
            return false;
        }
    }

    /**
     * Forwarded on both branches, as with setListener, so a client can be set before
     * initialization.
     */
    public static void setRemoteNotificationClient(final RemoteNotificationClient client) {
        if (Ralnevan.isReady()) {
            RemoteNotificationImpl.setRemoteNotificationClient(client);
        } else {
            RemoteNotificationImpl.setRemoteNotificationClient(client);
        }
    }

    /**
     * Forwarded whatever Ralnevan.isReady() returns, like the setters above.
     */
    public static com.ralnevan.android.social.common.RemoteNotificationPayload extractPayloadFromIntent(final android.content.Intent intent) {
        if (Ralnevan.isReady()) {
            return (RemoteNotificationImpl.extractPayloadFromIntent(intent));
        } else {
            return (RemoteNotificationImpl.extractPayloadFromIntent(intent));
        }
    }

    /**
     * Forwarded whatever Ralnevan.isReady() returns.
     */
    public static void displayStatusBarNotification(final android.content.Context context,
            final android.content.Intent intent) {
        if (Ralnevan.isReady()) {
            RemoteNotificationImpl.displayStatusBarNotification(context, intent);
        } else {
            RemoteNotificationImpl.displayStatusBarNotification(context, intent);
        }
    }

    /**
     * Callback for send(). onError also receives RALNEVAN_NOT_INITIALIZED when Ralnevan is not
     * ready.
     */
    public static interface OnSendComplete {
        public void onSuccess(com.ralnevan.android.social.common.RemoteNotificationResponse response);

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Needs Ralnevan to be ready. Otherwise onError(RALNEVAN_NOT_INITIALIZED) is called at once on the
     * caller's thread. With a null onComplete, the failure is only logged.
     */
    public static void send(final java.lang.String recipientId,
            final com.ralnevan.android.social.common.RemoteNotificationPayload payload, final OnSendComplete onComplete) {
        if (Ralnevan.isReady()) {
            // When ready, the recipient, payload and callback are handed on unchanged; how and
            // where the result is delivered is decided inside RemoteNotificationImpl.
            RemoteNotificationImpl.send(recipientId, payload, onComplete);
        } else {
            Logger.d("RemoteNotification", "Ralnevan system is not initialized. "
                    + " Please call Ralnevan.initialize() before RemoteNotification.send().");
            if (onComplete != null) {
                onComplete.onError(new com.ralnevan.android.Error(
                        com.ralnevan.android.utils.ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }

    public static interface OnGetRemoteNotificationsEnabledComplete {
        public void onError(com.ralnevan.android.Error error);

        public void onSuccess(boolean isEnable);
    }

    /**
     * Needs Ralnevan to be ready. Otherwise the message is logged and
     * onError(RALNEVAN_NOT_INITIALIZED) runs synchronously on the caller's thread, and with a null
     * onComplete the log is the only effect.
     */
    public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete onComplete) {
        if (Ralnevan.isReady()) {
            RemoteNotificationImpl.getRemoteNotificationsEnabled(onComplete);
        } else {
            Logger.d("RemoteNotification",
                    "Ralnevan system is not initialized. "
                            + " Please call Ralnevan.initialize() before RemoteNotification.getRemoteNotificationsEnabled().");
            if (onComplete != null) {
                // The error is built from the ErrorMap code alone, with no cause attached, unlike
                // errors built around an exception.
                onComplete.onError(new com.ralnevan.android.Error(
                        com.ralnevan.android.utils.ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }

    public static interface OnSetRemoteNotificationsEnabledComplete {
        public void onError(com.ralnevan.android.Error error);

        public void onSuccess();
    }

    /**
     * Same readiness rule as send(). The enabled flag is not used when Ralnevan is not ready.
     */
    public static void setRemoteNotificationsEnabled(final boolean enabled,
            final OnSetRemoteNotificationsEnabledComplete onComplete) {
        if (Ralnevan.isReady()) {
            RemoteNotificationImpl.setRemoteNotificationsEnabled(enabled, onComplete);
        } else {
            Logger.d("RemoteNotification",
                    "Ralnevan system is not initialized. "
                            + " Please call Ralnevan.initialize() before RemoteNotification.setRemoteNotificationsEnabled().");
            if (onComplete != null) {
                onComplete.onError(new com.ralnevan.android.Error(
                        com.ralnevan.android.utils.ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
}

package jp.obtarel.platform;

/**
 * Observer of a platform notification; PlatformProxy keeps one for the user-logout notification.
 * The notification may be null when the event carries no payload.
 */
public interface PlatformNotificationCenterCallback {
    void onPlatformNotificationReceived(PlatformNotification notification);
}

/*
 * Holds a remote notification response in a public field and adds no behavior of its own.
 */
package jp.obtarel.platform;

import com.ralnevan.android.social.common.RemoteNotificationResponse;

public class PlatformNotification {
    public RemoteNotificationResponse Notification;

    public PlatformNotification(RemoteNotificationResponse notification) {
        Notification = notification;
    }
}

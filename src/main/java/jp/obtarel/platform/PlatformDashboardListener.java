package jp.obtarel.platform;

/**
 * Told by PlatformProxy when the platform dashboard opens and when it is dismissed.
 */
public interface PlatformDashboardListener {
    void onReceiveDashboardOpen();

    void onReceiveDashboardDismiss();
}

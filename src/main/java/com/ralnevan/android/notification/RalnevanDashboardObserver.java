package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Observer of the dashboard screen: RalnevanDashboardActivity posts 0 when it is shown and 1 when
 * it is dismissed.
 */
public abstract class RalnevanDashboardObserver implements Observer {
  public static final int DASHBOARD_OPEN = 0;
  public static final int DASHBOARD_DISMISS = 1;

  public abstract void onDashboardOpen();

  public abstract void onDashboardDismiss();

  /** Other ids are not the dashboard's and are ignored. */
  @Override
  public void onNotification(int id, Map<String, Object> params) {
    if (id == DASHBOARD_OPEN) {
      onDashboardOpen();
    } else if (id == DASHBOARD_DISMISS) {
      onDashboardDismiss();
    }
  }
}

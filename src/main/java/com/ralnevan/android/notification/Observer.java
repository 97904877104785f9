package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Receives what NotificationCenter posts, on the main thread. params may be null.
 */
public interface Observer {
  public void onNotification(int id, Map<String, Object> params);
}

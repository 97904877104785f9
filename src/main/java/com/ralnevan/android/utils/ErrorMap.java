package com.ralnevan.android.utils;

import android.util.SparseArray;

/**
 * The SDK's error codes and their descriptions.
 */
public class ErrorMap {
  public static final int BAD_REQUEST = 400;
  public static final int RALNEVAN_NOT_INITIALIZED = 1001;
  public static final int NETWORK_UNAVAILABLE = 1002;
  public static final int SERVER_UNEXPECTED_RESPONSE = 1003;

  private static final SparseArray<String> descriptions = new SparseArray<String>();
  static {
    descriptions.put(BAD_REQUEST, "Bad request.");
    descriptions.put(RALNEVAN_NOT_INITIALIZED, "Ralnevan system is not initialized.");
    descriptions.put(NETWORK_UNAVAILABLE, "Network is unavailable.");
    descriptions.put(SERVER_UNEXPECTED_RESPONSE, "Server returned an unexpected response.");
  }

  public static String getDescription(int code) {
    return descriptions.get(code);
  }
}

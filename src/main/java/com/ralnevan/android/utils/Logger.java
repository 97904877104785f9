package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are dropped unless enabled (debug flag file or development config);
 * info, warn and error always go to android.util.Log. The short names (d, e, i) are the same levels.
 */
public class Logger {
  private static volatile boolean debugLogEnabled = false;
  private static volatile boolean verboseLogEnabled = false;

  public static void setDebugLogEnabled(boolean enabled) {
    debugLogEnabled = enabled;
  }

  public static void setVerboseLogEnabled(boolean enabled) {
    verboseLogEnabled = enabled;
  }

  public static void verbose(String tag, String msg) {
    if (verboseLogEnabled) Log.v(tag, msg);
  }

  public static void verbose(String tag, String msg, Throwable t) {
    if (verboseLogEnabled) Log.v(tag, msg, t);
  }

  public static void debug(String tag, String msg) {
    if (debugLogEnabled || verboseLogEnabled) Log.d(tag, msg);
  }

  public static void debug(String tag, String msg, Throwable t) {
    if (debugLogEnabled || verboseLogEnabled) Log.d(tag, msg, t);
  }

  public static void d(String tag, String msg) {
    debug(tag, msg);
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void i(String tag, String msg) {
    info(tag, msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void warn(String tag, String msg, Throwable t) {
    Log.w(tag, msg, t);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void error(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }

  public static void e(String tag, String msg) {
    error(tag, msg);
  }

  public static void e(String tag, String msg, Throwable t) {
    error(tag, msg, t);
  }
}

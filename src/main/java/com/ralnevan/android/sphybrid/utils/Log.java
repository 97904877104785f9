package com.ralnevan.android.sphybrid.utils;

/**
 * The game's log. Where it prints is set by setDebugLogFlag: printLog_None prints nothing but
 * errors; printLog_Remote (switched on by the page, for a tester reading the device log from a
 * remote machine) prints every level to android.util.Log. Callers ask isShowDebugLog before
 * building a message.
 */
public class Log {
	public enum printLocation {
		printLog_None,
		printLog_Remote
	}

	private static volatile printLocation location = printLocation.printLog_None;

	public static void setDebugLogFlag(printLocation where) {
		location = where;
	}

	public static boolean isShowDebugLog() {
		return location != printLocation.printLog_None;
	}

	public static void i(String tag, String msg) {
		if (isShowDebugLog()) android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isShowDebugLog()) android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (isShowDebugLog()) android.util.Log.w(tag, msg);
	}

	// Errors are always printed.
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}

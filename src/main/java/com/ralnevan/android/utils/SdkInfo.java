/*
 * Caches the SDK target name and version in static fields that initialize fills, and exposes them
 * alongside fixed build constants. If the host app's resources do not supply these values,
 * built-in defaults are used. The target, targetWithOs and sdkVersion getters return null until
 * initialize has run, and initialize needs ActivityStorage to already hold an activity.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.ralnevan.android.ActivityStorage;

/**
 * SdkInfo contains information about the SDK. 
 */
public class SdkInfo {
	private static String target;
	private static String targetWithOs;
	private static String sdkVersion;
	
	public static final String RALNEVAN_CLIENT_VERSION = "1.6.1";
	public static final String RALNEVAN_CLIENT_BUILD_HASH = "g7c81f1f6";
	public static final String RALNEVAN_CLIENT_BUILD_CONFIG = "release";
	public static final String RALNEVAN_CLIENT_TYPE = "nativesdk";
	public static final boolean RALNEVAN_CLIENT_USE_FOX = false;
	
	/**
	 * Reads the SDK type and version from the current activity's string resources.
	 */
	public static void initialize() {
		Activity activity = ActivityStorage.getInstance().getActivity();
		Resources resources=activity.getResources();
		// getIdentifier returns 0 when no string resource has this name, so id > 0 chooses between
		// the app's value and the default.
		int id = resources.getIdentifier("RalnevanSDKType", "string", activity.getPackageName());
		if (id > 0) {
			target = resources.getString(id);
			// An app-supplied type is used unchanged for both fields; only the default gets the OS
			// suffix, giving "native-android".
			targetWithOs = target;
		} else {
			target = "native";
			targetWithOs = target + "-" + "android";
		}
		id = resources.getIdentifier("RalnevanSDKVersion", "string", activity.getPackageName());
		if (id > 0) {
			sdkVersion = resources.getString(id);
		} else {
			sdkVersion = RALNEVAN_CLIENT_VERSION;
		}
	}
	
	
	public static String getTarget() {
		return target;
	}
	
	public static String getTargetWithOs() {
		return targetWithOs;
	}
	
	public static String getSdkVersion() {
		return sdkVersion;
	}
	
	public static String getBuildHash() {
		return  RALNEVAN_CLIENT_BUILD_HASH;
	}
	
	public static boolean isDebugBuild() {
		// This depends only on the constant, so with "release" it returns false.
		return "debug".equals(RALNEVAN_CLIENT_BUILD_CONFIG);
	}
	
	public static boolean useBuiltInFox() {
		return RALNEVAN_CLIENT_USE_FOX;
	}
	
}

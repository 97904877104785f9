package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.obtarel.dot.IdentifierUtil;

/**
 * What the client tells the game server about itself: the app version, and the device info that
 * the boot sets as cookies of the game server.
 */
public class ClientInfo {

	/**
	 * "versionCode" (decimal) and "versionName" of the installed app; both "" if unknown.
	 */
	public static Map<String, String> getClientVersion(Context context) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String code = "";
		String name = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = String.valueOf(info.versionCode);
			name = info.versionName != null ? info.versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
		}
		map.put("versionCode", code);
		map.put("versionName", name);
		return map;
	}

	/**
	 * Device and app info as cookie name to value (values URL-encoded, so they are cookie-safe).
	 * withIdentifiers adds the device and install identifiers (IdentifierUtil).
	 */
	public static Map<String, String> getClientInfo(Context context, boolean withIdentifiers) {
		Map<String, String> version = getClientVersion(context);
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("client_os", "android");
		map.put("client_os_version", encode(Build.VERSION.RELEASE));
		map.put("client_api_level", String.valueOf(Build.VERSION.SDK_INT));
		map.put("client_model", encode(Build.MODEL));
		map.put("client_app_version", encode(version.get("versionName")));
		map.put("client_app_version_code", version.get("versionCode"));
		if (withIdentifiers) {
			map.put("client_odin1", encode(IdentifierUtil.odin1(context)));
			map.put("client_android_id", encode(IdentifierUtil.androidId(context)));
			map.put("client_install_referrer", encode(IdentifierUtil.installReferrer(context)));
		}
		return map;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value != null ? value : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

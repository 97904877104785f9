package com.ralnevan.android.sphybrid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The game's settings, read by init from the asset file appconfig.properties. A key
 * "<bootMode>.<name>" is the setting of one boot mode, a plain "<name>" the default of every mode;
 * setBootMode chooses the mode. The game server is http://<host>:<port> with the mode's "host" and
 * "port"; it serves the pages, and the CDN ("cdnPath") and the API ("apiPath") are paths on it.
 */
public class AppConfig {
	public static final String CONFIG_ASSET = "appconfig.properties";

	private static Properties settings = new Properties();
	private static String bootMode = null;
	private static File contentRoot = null;

	/**
	 * Paths on the game server (regular expressions) whose page loads are reported as a screen to
	 * analytics; null until loadScreenUrls. getScreenName gives the name at the same index.
	 */
	public static String[] screenUrls = null;

	public static void init(Context context) {
		Properties loaded = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(CONFIG_ASSET);
			loaded.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("AppConfig: cannot read the asset " + CONFIG_ASSET, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		settings = loaded;
		File base = context.getExternalFilesDir(null);
		contentRoot = new File(base != null ? base : context.getFilesDir(), "content");
	}

	public static void setBootMode(String mode) {
		bootMode = mode;
	}

	public static String getBootMode() {
		return bootMode;
	}

	private static String get(String name) {
		String value = bootMode != null ? settings.getProperty(bootMode + "." + name) : null;
		return value != null ? value : settings.getProperty(name, "");
	}

	private static boolean getBoolean(String name) {
		return Boolean.parseBoolean(get(name).trim());
	}

	private static String serverURL() {
		return "http://" + getGameServer();
	}

	/**
	 * host:port of the game server, without scheme.
	 */
	public static String getGameServer() {
		return get("host").trim() + ":" + Integer.parseInt(get("port").trim());
	}

	/**
	 * The URL of a path on the game server; "" gives the server's base URL, "http://" + getGameServer().
	 */
	public static String makeGameServerURL(String path) {
		if (path == null || path.isEmpty()) {
			return serverURL();
		}
		return serverURL() + (path.startsWith("/") ? path : "/" + path);
	}

	public static String getStartPageURL() {
		return makeGameServerURL(get("startPage"));
	}

	/**
	 * The path of the static content on the game server (appended to its base URL).
	 */
	public static String getServerStaticContentUrl() {
		return get("staticContentPath");
	}

	/**
	 * The local directory of the game content of this boot mode.
	 */
	public static String getClientContentDirectoryPath() {
		return new File(contentRoot, bootMode != null ? bootMode : "default").getPath();
	}

	/**
	 * The base URL of the content on the CDN, without trailing slash; "" when the mode has no CDN.
	 */
	public static String getCDNRoot() {
		String path = get("cdnPath");
		return path.isEmpty() ? "" : getCdnEndpoint() + path;
	}

	/**
	 * The CDN server ("" when the mode has no CDN).
	 */
	public static String getCdnEndpoint() {
		return get("cdnPath").isEmpty() ? "" : serverURL();
	}

	/**
	 * The base URL of the game's API.
	 */
	public static String getApiEndpoint() {
		return serverURL() + get("apiPath");
	}

	public static boolean isRalnevanSandbox() {
		return getBoolean("sandbox");
	}

	public static String getConsumerKey() {
		return get("consumerKey");
	}

	public static String getConsumerSecret() {
		return get("consumerSecret");
	}

	public static boolean canStartLoginFromClient() {
		return getBoolean("canStartLoginFromClient");
	}

	public static String getCookieNameOfTutorialEnd() {
		return get("tutorialEndCookie");
	}

	/**
	 * Whether the login dialog first tries app-to-app sign-on: the flag that
	 * Ralnevan.showLoginDialog(sso) takes.
	 */
	public static boolean getLoginDialogCancelable() {
		return getBoolean("loginDialogSso");
	}

	public static boolean useHardwareAccelerated() {
		return getBoolean("hardwareAccelerated");
	}

	/**
	 * Loads screen.<n>.url for n = 0, 1, ... up to the first gap.
	 */
	public static void loadScreenUrls(Context context) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; settings.getProperty("screen." + i + ".url") != null; i++) {
			urls.add(settings.getProperty("screen." + i + ".url"));
		}
		screenUrls = urls.toArray(new String[urls.size()]);
	}

	/**
	 * The analytics name of screenUrls[index], or null.
	 */
	public static String getScreenName(Context context, int index) {
		return settings.getProperty("screen." + index + ".name");
	}
}

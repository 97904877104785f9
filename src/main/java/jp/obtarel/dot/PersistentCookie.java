package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.ralnevan.android.sphybrid.AppConfig;

/**
 * Keeps the web view's cookies of the game server (AppConfig.makeGameServerURL("")) across
 * process restarts. saveCookies copies them into the SharedPreferences "persistent_cookie", one
 * entry per game server URL; loadCookies puts them back into the CookieManager. context is the
 * application context, set by Dot.onCreate.
 */
public class PersistentCookie {
    public static Context context;

    private static final String PREFERENCES_NAME = "persistent_cookie";

    public static void saveCookies() {
        String url = ourURL();
        String cookies = CookieManager.getInstance().getCookie(url);
        SharedPreferences.Editor e = getPreferences().edit();
        if (cookies == null) {
            e.remove(url);
        } else {
            e.putString(url, cookies);
        }
        e.apply();
    }

    public static void loadCookies() {
        String url = ourURL();
        String cookies = getPreferences().getString(url, null);
        if (cookies == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String pair : cookies.split(";")) {
            pair = pair.trim();
            if (!pair.isEmpty()) {
                cookieManager.setCookie(url, pair);
            }
        }
    }

    public static void setCookie(String name, String value) {
        CookieManager.getInstance().setCookie(ourURL(), name + "=" + value);
    }

    /**
     * Returns the value of the named cookie of the game server, or null when there is none.
     */
    public static String getValueInOurDomain(String name) {
        String cookies = CookieManager.getInstance().getCookie(ourURL());
        if (cookies == null) {
            return null;
        }
        for (String pair : cookies.split(";")) {
            pair = pair.trim();
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static String ourURL() {
        return AppConfig.makeGameServerURL("");
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

package jp.obtarel.dot;

import android.content.Context;

/**
 * HTTP basic-auth credentials of the staging game server. isHanoi is set by
 * DotBootController.bootGame when the game server is the staging one; only then are the
 * credentials handed out. They come from the optional string resources "basicAuthUsername" and
 * "basicAuthPassword".
 */
public class Credentials {
    public static boolean isHanoi = false;

    /**
     * Returns {username, password}, or null when the server is not the staging one or a resource
     * is missing.
     */
    static String[] basicAuth(Context context) {
        if (!isHanoi) {
            return null;
        }
        String username = getString(context, "basicAuthUsername");
        String password = getString(context, "basicAuthPassword");
        if (username == null || password == null) {
            return null;
        }
        return new String[] { username, password };
    }

    private static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}

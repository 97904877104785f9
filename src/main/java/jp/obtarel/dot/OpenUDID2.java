package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A stable per-install id, made once and kept in the SharedPreferences "openudid": ANDROID_ID
 * when the device has a usable one, otherwise 64 random bits in hex.
 */
public class OpenUDID2 {

    private static final String PREFERENCES_NAME = "openudid";
    private static final String KEY = "openudid";
    // The ANDROID_ID that many devices of one model share.
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static synchronized String getOpenUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY, null);
        if (udid == null) {
            udid = ODIN.getAndroidId(context);
            if (udid == null || udid.isEmpty() || udid.equals(SHARED_ANDROID_ID)) {
                udid = new BigInteger(64, new SecureRandom()).toString(16);
            }
            prefs.edit().putString(KEY, udid).apply();
        }
        return udid;
    }
}

package jp.obtarel.dot;

import android.content.Context;
import android.provider.Settings;

import jp.obtarel.fox.Fox;

/**
 * ODIN-1 device identifier: the SHA-1 of ANDROID_ID as 40 lowercase hex digits.
 */
public class ODIN {

    public static String getODIN1(Context context) {
        return SHA1(getAndroidId(context));
    }

    /**
     * SHA-1 of text as 40 lowercase hex digits; null for null.
     */
    public static String SHA1(String text) {
        return text == null ? null : Fox.sha1Hex(text);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

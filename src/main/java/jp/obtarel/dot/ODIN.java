package jp.obtarel.dot;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ODIN-1 device identifier: the SHA-1 of ANDROID_ID as 40 lowercase hex digits.
 */
public class ODIN {

    public static String getODIN1(Context context) {
        return SHA1(getAndroidId(context));
    }

    /**
     * SHA-1 of the UTF-8 bytes of text as 40 lowercase hex digits; null for null.
     */
    public static String SHA1(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

/*
 * Gathers device and install identifiers as strings for diagnostics. Each value passes through
 * notNull, so callers get "" rather than null when a value is unavailable. The three telephony
 * values also return "" when READ_PHONE_STATE is not granted. dump writes all of them at warn
 * level, and only when debug logging is on.
 */
package jp.obtarel.dot;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IdentifierUtil {

    private static final String TAG = "IdentifierUtil";
    
    public static String odin1(Context context) {
        // Returns ODIN.getODIN1 for this context, with null mapped to "".
        return notNull(ODIN.getODIN1(context));
    }
    
    public static String sha1MacAddress(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Reads the MAC of the current Wi-Fi connection info and passes it through ODIN.SHA1.
        String macAddress = wifiInfo.getMacAddress();
        return notNull(ODIN.SHA1(macAddress));
    }
    
    public static String androidId(Context context) {
        return notNull(ODIN.getAndroidId(context));
    }
    
    public static String tmDeviceId(Context context) {
    	// Without the READ_PHONE_STATE permission the method returns "", the same as when the value
    	// is unavailable, so callers cannot tell the two cases apart.
    	boolean hasPhoneStatePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    	if(hasPhoneStatePermission == false){
    		return "";
    	}
        return notNull(getTelephonyManager(context).getDeviceId());
    }
    
    /**
     * Uses the same permission gate and empty-string result as tmDeviceId.
     */
    public static String tmSimSerialNumber(Context context) {
    	boolean hasPhoneStatePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    	if(hasPhoneStatePermission == false){
    		return "";
    	}
        return notNull(getTelephonyManager(context).getSimSerialNumber());
    }
    
    /**
     * Uses the same permission gate as above, returning "" without it.
     */
    public static String tmSubscriberId(Context context) {
    	boolean hasPhoneStatePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    	if(hasPhoneStatePermission == false){
    		return "";
    	}
        return notNull(getTelephonyManager(context).getSubscriberId());
    }

    public static String installReferrer(Context context) {
    	// Reads the first line of a "referrer" file in the app's private files directory.
    	File file = new File(context.getFilesDir().getAbsolutePath() + "/referrer");
    	BufferedReader bufferedReader = null;
    	String referrer = null;
    	try {
    		bufferedReader = new BufferedReader(new FileReader(file));
    		// A missing file, a read error or an empty file (readLine returns null) all end as "".
    		referrer = bufferedReader.readLine();
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} finally {
    		if (bufferedReader != null) {
    			try {
    				// Close failures are ignored, so the referrer already read is still returned.
    				bufferedReader.close();
    			} catch (IOException e) {
    			}
    		}
    	}
        return notNull(referrer);
    }
    
    public static void dump(Context context) {
        // Guarded so none of the identifier lookups run unless debug logging is on.
        if(Log.isShowDebugLog()) {
            Log.w(TAG, "odin1=" + odin1(context));
            Log.w(TAG, "sha1MacAddress=" + sha1MacAddress(context));
            Log.w(TAG, "androidId=" + androidId(context));
            Log.w(TAG, "tmDeviceId=" + tmDeviceId(context));
            Log.w(TAG, "tmSimSerialNumber=" + tmSimSerialNumber(context));
            Log.w(TAG, "tmSubscriberId=" + tmSubscriberId(context));
            Log.w(TAG, "installReferrer=" + installReferrer(context));
        }
    }

    private static String notNull(String text) {
        // Maps null to "" so every public method returns a non-null string.
        return text != null ? text : "";
    }
    
    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    
}

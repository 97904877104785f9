/*
 * Builds the device and app identity values that analytics events carry, and a signed token from
 * duid claims. Most values come from the ConfigKeyBuilder singleton. The token needs SessionInfo's
 * app credentials, and it folds in the advertising id as cached by AdvertisingIdHelper.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.SessionInfo;
import com.ralnevan.android.ad.advertisingid.AdvertisingIdHelper;
import com.ralnevan.android.utils.JwtUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * The raw device id is never returned; callers get the JwtUtils.hash of it.
     */
    public static String getDeviceIdHash() {
        String deviceId = ConfigKeyBuilder.getInstance().getDeviceId();
        return JwtUtils.hash(deviceId);
    }

    public static String getDeviceIdKey() {
        return "android_id";
    }

    public static String getBundleIdentifier() {
        return ConfigKeyBuilder.getInstance().getBundleIdentifier();
    }

    public static String getSdkType() {
        return SdkInfo.getTargetWithOs();
    }

    /**
     * The claims are built fresh on each call, so the token's iat and idfa reflect the moment of
     * the call. It is signed with the app credentials' secret using the HS256 algorithm name.
     */
    public static String getDuidToken() {
        JSONObject duidObject = buildDuidClaims();
        Logger.verbose("EventBase", "getDuidObject = " + duidObject.toString());
        return JwtUtils.encode(duidObject, SessionInfo.getInstance().getAppCredentials().getSecret(), "HS256");
    }

    private static JSONObject buildDuidClaims() {
        String jti = ConfigKeyBuilder.getInstance().getDuid();
        // The current time in milliseconds, stored as a double.
        double iat = System.currentTimeMillis();
        String issuer = ConfigKeyBuilder.getInstance().getAppSku();
        // getAdId never blocks here: it gives the override if one is set, the finished lookup
        // result, or this null default while the lookup runs, and it may start a refresh.
        String idfa = AdvertisingIdHelper.getAdId(ActivityStorage.getInstance().getCurrentActivity(), null);
        // A missing id or limited ad tracking becomes an empty string, so the idfa claim is always
        // present.
        if (idfa == null) {
            idfa = "";
        }

        JSONObject duidClaims = new JSONObject();
        try {
            duidClaims.put("jti", jti);
            duidClaims.put("iat", iat);
            duidClaims.put("iss", issuer);
            duidClaims.put("idfa", idfa);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return duidClaims;
    }

}

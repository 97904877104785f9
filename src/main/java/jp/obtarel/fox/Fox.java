/*
 * Sends attribution conversions, re-engagement, session starts, LTV and analytics events through
 * the ad SDK, and forwards launch URLs as a game event. create starts a pooled background task
 * that waits for READ_PHONE_STATE and fetches the advertising ID. On the main thread it then posts
 * a launch conversion carrying the manifest appId and a SHA-1 hex of the device ID. create also
 * stores a matching VIEW-intent URL in the static payload. sendGameEvent reports that payload only
 * once the platform proxy is initialized, so platformProxyInitialized flushes any URL captured
 * before that point.
 */
package jp.obtarel.fox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.obtarel.platform.PlatformProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アフィリエイトSDK
 *
 */
public class Fox {

    private static final String TAG = "Dot";
    /**
     * Pending launch-URL event; non-null means a report is still waiting for platform
     * initialization. A later create with a matching URL replaces an unsent one.
     */
    static JSONObject payload = null;

    /**
     * onCreate or onNewIntentに呼ぶ
     *
     * @param activity
     */
    public static void create(final Activity activity ) {

        // Result is the advertising ID, or an empty string when it cannot be fetched;
        // onPostExecute runs on the main thread with it.
        AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                // permissionが無い場合pending
                while(!(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)){
                    // Polls once a second until READ_PHONE_STATE is granted. Once the activity is
                    // finishing, the task is cancelled and no conversion is sent. An interrupt only
                    // cuts one wait short.
                    if (activity.isFinishing()) {
                        // Cancelling before returning means onPostExecute is skipped, so no
                        // install conversion is posted for this launch.
                        cancel(false);
                        return null;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // GAIDを取得する
                String advertisingId = "";
                // Any of the caught Play Services or IO failures leaves advertisingId empty, and
                // the conversion is still posted with it.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                    advertisingId = adInfo.getId();
                } catch (IllegalStateException e) {
                } catch (GooglePlayServicesRepairableException e) {
                } catch (IOException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String advertisingID) {
                // コンバージョンポスト(インストール型)
                AdManager ad = new AdManager(activity);

                // Stays empty if the package lookup fails; Bundle.getInt yields 0 for a missing
                // key, giving "0".
                String appId = "";
                try {
                    ApplicationInfo appliInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    appId = String.valueOf(appliInfo.metaData.getInt("appId"));
                } catch (PackageManager.NameNotFoundException e1) {
                }
                Resources res = activity.getResources();
                String packageName = activity.getPackageName();
                // The string resource is looked up by name at run time, so it must exist in the
                // app package.
                String baseUrl = res.getString(res.getIdentifier("baseUrlProduction", "string", packageName));
                String sdkDeviceId = "";
                // Rechecked because the permission may have been revoked after the background wait
                // ended.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    sdkDeviceId = getDeviceId(activity);
                }

                // The raw IMEI or MAC never goes into the URL, only its 40-character hex digest.
                sdkDeviceId = sha1Hex(sdkDeviceId);
                // For appId 123 this gives baseUrl + "/_aff_app_launch?app_id=123&sdk_device_id="
                // followed by 40 hex digits.
                String url = baseUrl + "/_aff_app_launch?" + "app_id=" + appId + "&sdk_device_id=" + sdkDeviceId;
                ad.sendConversion(url, advertisingID);

                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "sendConversion:" + url + "," + advertisingID);
                }
            }

        };
        // On the pool, so that a wait for the permission holds up no other task
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Scheme
        Intent intent = activity.getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();

            if (uri != null) {
                String url = uri.toString();
                // Only deep links with this scheme prefix are captured; other VIEW intents are
                // ignored.
                if (url.startsWith("dena-fox-")) {
                    payload = new JSONObject();
                    try {
                        payload.put("url", url);
                    }
                    catch (JSONException e) {
                    }
                    sendGameEvent();
                }
            }
        }
    }

    private static void sendGameEvent() {
        // When either check fails the payload is kept, so a later platformProxyInitialized call
        // can still send it.
        if (PlatformProxy.isInitialized() && payload != null) {
            if (Log.isShowDebugLog()) {
                Log.i(TAG, "sendGameEvent:" + payload.toString());
            }
            GameEvent event = new GameEvent("launch_url", payload, null);
            EventReporter.report(event);

            // Cleared after reporting so the same URL is sent at most once.
            payload = null;
        }
    }

    /**
     * Call once the platform proxy has initialized so that a URL captured earlier by create is
     * reported.
     */
    public static void platformProxyInitialized() {
      sendGameEvent();
    }

    /**
     * onResumeに呼ぶ
     *
     * @param activity
     */
    public static void resume(Activity activity) {

        // 再訪判定と再訪計測
        AdManager ad = new AdManager(activity);
        // Uses the activity's current intent, so the re-engagement check sees the intent that
        // started or last updated it.
        ad.sendReengagementConversion(activity.getIntent());

        // 媒体分析
        AnalyticsManager.sendStartSession(activity);

    }
    
    /**
     * LTVをポスト
     *
     * @param activity
     * @param cvpointId
     * @param paramName
     * @param paramValue
     */
    public static void sendLtv(Activity activity, int cvpointId, String paramName, String paramValue)
    {
        AdManager ad = new AdManager(activity);
        LtvManager ltv = new LtvManager(ad);

        // A parameter is added only when both name and value are non-empty. Otherwise the
        // conversion goes out with no parameter.
        if(paramName != null && !paramName.isEmpty() && paramValue != null && !paramValue.isEmpty()) {
            // Known placeholder names map to SDK keys: URL_PARAM_SKU becomes _sku, URL_PARAM_PRICE
            // becomes _price and URL_PARAM_CURRENCY becomes _currency. Any other name passes
            // through unchanged.
            if (paramName.equals("URL_PARAM_SKU")) {
                paramName = "_sku";
            } else if (paramName.equals("URL_PARAM_PRICE")) {
                paramName = "_price";
            } else if (paramName.equals("URL_PARAM_CURRENCY")) {
                paramName = "_currency";
            }
            ltv.addParam(paramName, paramValue);
        }

        ltv.sendLtvConversion(cvpointId);
        
        if (Log.isShowDebugLog()) {
            // Logs the mapped name, for example _price rather than URL_PARAM_PRICE.
            Log.i(TAG, "foxSendLtv:"+String.valueOf(cvpointId)+" "+(paramName == null ? "":paramName)+" :"+(paramValue == null ? "":paramValue));
        }
    }

    /**
     * イベントをポストする
     *
     * @param activity
     * @param event
     * @param category
     * @param action
     * @param value
     */
    public static void sendEvent(Activity activity, String event, String category, String action, int value) {
        // An empty event name sends nothing; it only writes a debug log line.
        if (!event.isEmpty()) {
            AnalyticsManager.sendEvent(activity, event, category, action, value);
        } else if (Log.isShowDebugLog()) {
            Log.i(TAG, "foxSendEvent: eventName is empty");
        }
    }

    /**
     * Device IDを取得する.
     * (IMEI あるいは、MACアドレス)
     *
     * @param activity
     * @return
     */
    public static String getDeviceId(Activity activity) {
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Tries the telephony device ID first, then the Wi-Fi MAC address. When both are null it
        // returns a fixed marker string.
        String sIMEI = telManager.getDeviceId();
        if (sIMEI == null) {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            String sMACAddress = wifiManager.getConnectionInfo().getMacAddress();
            if (sMACAddress != null) {
                sIMEI = sMACAddress;
            } else {
                Log.e(TAG, "device has no Telephony ID or MAC address");
                return "DEAD-BEEF";
            }
        }
        return sIMEI;
    }
    
    /**
     * Hashes the bytes of s in the platform default charset. It returns null only if SHA-1 is
     * unavailable.
     */
    public static String sha1Hex( String s ){
        String ret = null;
        try {
            final MessageDigest digestSHA1 = MessageDigest.getInstance( "SHA-1" );

            digestSHA1.reset();
            digestSHA1.update( s.getBytes() );
            final byte[] hashByte = digestSHA1.digest();
            // The sign argument 1 keeps the value positive, and %040x left-pads with zeros so a
            // digest beginning with byte 0x00 still yields exactly 40 hex characters.
            ret = String.format( "%040x" , new BigInteger( 1, hashByte ) );
        } catch ( final NoSuchAlgorithmException e ) {
        }
        return ret;
    }
}

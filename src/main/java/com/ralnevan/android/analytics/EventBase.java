/*
 * Builds the common JSON payload shared by analytics events, filling it from device, session and
 * config values. The values are read when an instance is created, not when the payload is built.
 * Subclasses call super.buildPayload() and then add or overwrite keys. EventReporter.report turns
 * the result into the event it dispatches.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SessionInfo;
import com.ralnevan.android.TrackingReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBase {

    /**
     * Field initializers run during construction, so each instance holds a snapshot. An event
     * created before the user id or market is set keeps those old values even if its payload is
     * built later.
     */
    private String deviceId = DeviceInfo.getDeviceIdHash();
    private String advertisingId = DeviceInfo.getDeviceIdKey();
    private String bundleIdentifier = DeviceInfo.getBundleIdentifier();
    private String sdkType = DeviceInfo.getSdkType();
    private String sdkVersion = Ralnevan.getSdkVersion();
    /**
     * The referrer is loaded from the activity that is current at construction time.
     */
    private String installReferrer =
        TrackingReceiver.loadReferrer(ActivityStorage.getInstance().getCurrentActivity());
    private String appSku = ConfigKeyBuilder.getInstance().getAppSku();
    private String hardwareRevision = ConfigKeyBuilder.getHardwareRevision();
    private String hardwareType = android.os.Build.MODEL;
    private String serviceCode = "JP";
    private String userId = SessionInfo.getInstance().getUserId();
    private String marketName = ConfigKeyBuilder.getInstance().getMarket().toShortString();
    private String eventTimestamp;

    protected JSONObject buildPayload() {

        JSONObject payload = new JSONObject();
        try {

            // The integer app release is sent as a string, for example 12 becomes "12".
            payload.put("arel", Integer.toString(ConfigKeyBuilder.getInstance().getAppRelease()));
            // Millisecond time of the build call, as a decimal string.
            payload.put("evts", Long.toString(System.currentTimeMillis()));
            // These fixed values describe the base event. GameEvent overwrites evcl, srcty and
            // evid.
            payload.put("evcl", "PLUS");
            payload.put("evid", "SHB");
            payload.put("osrev", "Android " + android.os.Build.VERSION.RELEASE);
            payload.put("srcty", "PC");
            payload.put("pltfmsku", "ANDROID");

            // Each optional field is added only when it is non-null and non-empty, so the payload
            // leaves such keys out instead of sending null or "".
            if (this.deviceId != null && this.deviceId.length() != 0) {
                payload.put("device_id", this.deviceId);
            }

            if (this.advertisingId != null && this.advertisingId.length() != 0) {
                payload.put("a_id", this.advertisingId);
            }

            if (this.bundleIdentifier != null && this.bundleIdentifier.length() != 0) {
                payload.put("bundle_identifier", this.bundleIdentifier);
            }

            if (this.sdkType != null && this.sdkType.length() != 0) {
                payload.put("sdk_type", this.sdkType);
            }

            if (this.sdkVersion != null && this.sdkVersion.length() != 0) {
                payload.put("sdk_version", this.sdkVersion);
            }

            if (this.installReferrer != null && this.installReferrer.length() != 0) {
                payload.put("install_referrer", this.installReferrer);
            }

            if (this.appSku != null && this.appSku.length() != 0) {
                payload.put("asku", this.appSku);
            }

            if (this.eventTimestamp != null && this.eventTimestamp.length() != 0) {
                payload.put("evts", this.eventTimestamp);
            }

            if (this.hardwareRevision != null && this.hardwareRevision.length() != 0) {
                payload.put("hwrev", this.hardwareRevision);
            }

            if (this.hardwareType != null && this.hardwareType.length() != 0) {
                payload.put("hwty", this.hardwareType);
            }

            if (this.serviceCode != null && this.serviceCode.length() != 0) {
                payload.put("srvc", this.serviceCode);
            }

            if (this.userId != null && this.userId.length() != 0) {
                payload.put("uid", this.userId);
            }

            if (this.marketName != null && this.marketName.length() != 0) {
                payload.put("market", this.marketName);
            }

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the partly filled payload is still
            // returned, so callers never get null.
            e.printStackTrace();
        }

        return payload;
    }
}

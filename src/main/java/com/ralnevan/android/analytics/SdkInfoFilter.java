package com.ralnevan.android.analytics;

import android.text.TextUtils;

import com.ralnevan.android.utils.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes the SDK info of a payload. An event built before SdkInfo was initialized has no
 * sdk_type or sdk_version; they are taken from SdkInfo when the event is sent.
 */
public class SdkInfoFilter implements EventTransform {

    @Override
    public void transform(JSONObject payload) throws JSONException {

        putIfMissing(payload, "sdk_type", SdkInfo.getTargetWithOs());
        putIfMissing(payload, "sdk_version", SdkInfo.getSdkVersion());
    }

    private static void putIfMissing(JSONObject payload, String name, String value) throws JSONException {

        // Like EventBase, an empty value is left out rather than sent.
        if (TextUtils.isEmpty(payload.optString(name)) && !TextUtils.isEmpty(value)) {
            payload.put(name, value);
        }
    }
}

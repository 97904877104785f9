package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends the fields that EventBase does not set: duid_token, the device's duid claims as a JWT
 * signed with the app secret (DeviceInfo.getDuidToken), so the server can verify the device.
 */
public class ExtraFieldsAppender implements EventTransform {

    @Override
    public void transform(JSONObject payload) throws JSONException {

        String duidToken = DeviceInfo.getDuidToken();
        if (duidToken != null && duidToken.length() != 0) {
            payload.put("duid_token", duidToken);
        }
    }
}

package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step that EventReporter runs on every payload, on its worker thread, before the payload is
 * sent. It changes the payload in place.
 */
public interface EventTransform {

    void transform(JSONObject payload) throws JSONException;
}

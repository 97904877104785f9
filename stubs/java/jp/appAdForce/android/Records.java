/*
 * Part of the stand-in for the F.O.X tracking SDK (not available here): where the stand-ins record
 * what they are given instead of sending it. Each call adds one JSON object {"call": name, ...} to
 * the JSON array under "records" in the preferences "jp.appAdForce.android".
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Records {
    static final String PREFS = "jp.appAdForce.android";

    static synchronized void add(Context context, String call, Object... namesAndValues) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray records = new JSONArray(prefs.getString("records", "[]"));
            JSONObject record = new JSONObject().put("call", call);
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                record.put((String) namesAndValues[i], namesAndValues[i + 1] != null ? namesAndValues[i + 1] : JSONObject.NULL);
            }
            records.put(record);
            prefs.edit().putString("records", records.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android). Analytics is not served
 * here: send() records each hit (the tracker's parameters plus the hit's) in getHits() instead of dispatching it.
 * Like the library, it takes its tracking id from the string resource "ga_trackingId" and keeps a client id per
 * install. A sample rate that is set is recorded with the hits; no hit is left out.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The app's tracker. */
public class EasyTracker {
    private static EasyTracker sInstance = null;

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private EasyTracker(Context context) {
        int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
        if (id != 0) {
            fields.put(Fields.TRACKING_ID, context.getString(id));
        }
        SharedPreferences prefs = context.getSharedPreferences("gaClientId", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", clientId).commit();
        }
        fields.put(Fields.CLIENT_ID, clientId);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The stand-in keeps no sessions. */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public synchronized void set(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        } else {
            fields.remove(key);
        }
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        if (hit.get(Fields.TRACKING_ID) == null) {
            return;
        }
        hits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}

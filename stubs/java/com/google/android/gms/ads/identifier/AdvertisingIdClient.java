/*
 * Stand-in for Google Play services' AdvertisingIdClient (Play services are not available here).
 * Play services keep the device's advertising id and the user's "limit ad tracking" setting; here
 * they are kept in the preferences "com.google.android.gms.ads.identifier": "adid", made at random
 * the first time it is asked for, and "limit_ad_tracking" (false unless set). As with Play
 * services, an id asked for while tracking is limited is all zeros, and the call must not be made
 * on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String LIMITED_ID = "00000000-0000-0000-0000-000000000000";

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("called on the main thread");
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean limited = prefs.getBoolean("limit_ad_tracking", false);
        String id;
        synchronized (AdvertisingIdClient.class) {
            id = prefs.getString("adid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("adid", id).commit();
            }
        }
        return new Info(limited ? LIMITED_ID : id, limited);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}

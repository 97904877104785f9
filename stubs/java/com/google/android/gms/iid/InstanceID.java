/*
 * Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which is not available here.
 * Only the members the SDK calls, and deleteInstanceID (the test host renews the id with it). The app's instance
 * id is made at random on first use and kept in the app's SharedPreferences. A token is that id with the sender id
 * and the scope: the same arguments give the same token in this app, and any other sender, scope or app gives
 * another one.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/** The instance id of this app, and the tokens made from it. */
public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String ID_KEY = "id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * @param authorizedEntity the sender id
     * @param scope e.g. "GCM"
     * @param extras options of the real service; not used here
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("no sender or scope");
        }
        return getId() + "/" + authorizedEntity + "/" + scope;
    }

    /** Drops the instance id: the next one, and so every token, is new. */
    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(ID_KEY).commit();
        }
    }

    private String getId() {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(ID_KEY, id).commit();
            }
            return id;
        }
    }
}

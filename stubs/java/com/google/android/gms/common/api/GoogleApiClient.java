/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api); the sign-in service
 * can't be had here. Only the members the game uses. The signed-in account is a flag in the app's private
 * preferences, set by the stand-in sign-in screen (StandInGamesActivity): connect() succeeds when it is set and
 * otherwise fails with that screen as the resolution. Results come on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.StandInGamesActivity;

import java.util.ArrayList;
import java.util.List;

/** Connection to the games service for one app. */
public class GoogleApiClient {
    private static final String ACCOUNT_STORE = "gms_account_standin";
    private static final String KEY_SIGNED_IN = "signedIn";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> listeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            listeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> listeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        listeners = new ArrayList<OnConnectionFailedListener>(builder.listeners);
    }

    public Context getContext() {
        return context;
    }

    /** Does nothing while connecting or connected. */
    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return;
                }
                if (isSignedIn(context)) {
                    state = CONNECTED;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    state = DISCONNECTED;
                    Intent signIn = new Intent(context, StandInGamesActivity.class)
                            .putExtra(StandInGamesActivity.EXTRA_SCREEN, StandInGamesActivity.SCREEN_SIGN_IN);
                    ConnectionResult result = new ConnectionResult(signIn);
                    for (OnConnectionFailedListener listener : listeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /** Also drops a connection attempt still under way. */
    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    /** The stand-in's account: whether the user has signed in on this device. */
    public static boolean isSignedIn(Context context) {
        return context.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE).getBoolean(KEY_SIGNED_IN, false);
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SIGNED_IN, signedIn).commit();
    }
}

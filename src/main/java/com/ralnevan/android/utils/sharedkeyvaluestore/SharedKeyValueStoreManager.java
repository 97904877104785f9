/*
 * Routes keyed values to local stores and fetches values from other apps' services. Local calls
 * walk the LocalValueStore list built in the constructor and act on each store that reports it
 * handles the key, all under one static lock. fetchValue creates a ValueFetcher that binds, one
 * package at a time, to a service matching a fixed action and category. It asks that service for
 * the key through SharedKeyValueStoreInterface and moves to the next package on any failure or
 * empty answer. The first decorated, valid value ends the search, and running out of packages
 * reports null.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class SharedKeyValueStoreManager
{
    /**
     * Static so that separate manager instances, such as the one the service creates on each call,
     * still serialize their access to the stores.
     */
    private static Object lock = new Object();

    private Context context;

    private List<LocalValueStore> localStores;
    
    public SharedKeyValueStoreManager( Context context )
    {
        this.context = context;
        
        localStores = new ArrayList<LocalValueStore>();
        // TokenManager is the only store registered, so only keys it accepts are stored or read
        // locally.
        localStores.add(new TokenManager(context));
    }

    /**
     * Writes to every store that handles the key, not just the first. A key that no store handles
     * is dropped without notice.
     */
    public void storeValue( String key, Value value )
    {
        Logger.debug(TAG, "storeLocalValue");
        synchronized ( lock ) {
            for (LocalValueStore s : localStores) {
                if (s.handlesKey(key)) {
                    Logger.debug(TAG, "storeLocalValue:" + key);
                    s.storeValue(key, value);
                }
            }
        }
    }

    /**
     * Unlike storeValue, returns the result of the first store that handles the key, or null when
     * none does.
     */
    public Value getLocalValue( String key )
    {
        Logger.debug(TAG, "getLocalValue");
        synchronized ( lock ) {
            for (LocalValueStore s : localStores) {
                if (s.handlesKey(key)) {
                    Logger.debug(TAG, "getLocalValue:" + key);
                    return s.getValue(key);
                }
            }
        }
        return null;
    }
    
    @SuppressWarnings("unused")
    public void removeLocalValue(String key)
    {
        Logger.debug(TAG, "removeLocalValue");
        synchronized ( lock ) {
            for (LocalValueStore s : localStores) {
                if (s.handlesKey(key)) {
                    Logger.debug(TAG, "removeLocalValue:" + key);
                    s.removeValue(key);
                }
            }
        }
    }

    /**
     * Lets the store that owns the value's key transform it. The service uses this before storing
     * a value, and the fetcher uses it after a remote read. It runs outside lock, and a value
     * whose key no store handles comes back unchanged.
     */
    public Value decorateValue(Value value)
    {
        Logger.debug(TAG, "decorateValue");
        for (LocalValueStore s : localStores) {
            if (s.handlesKey(value.getKey())) {
                Logger.debug(TAG, "decorateValue:" + value.getKey());
                return s.decorateValue(value);
            }
        }
        return value;
    }

    /**
     * Returns at once and the callback fires later. Each call gets its own fetcher and position,
     * so concurrent fetches do not share progress.
     */
    public void fetchValue( String key, List<String> packages, final ValueCallback callback )
    {
        ValueFetcher fetcher = new ValueFetcher(key, packages, callback, context);
        fetcher.bindNext();
    }

    static final String TAG = "SharedKeyValueStoreManager";

    public interface ValueCallback
    {

        public void onResult( Value newValue );
    }
    
    /**
     * Holds the state of one fetch: the key, the ordered package list and position, which is the
     * index of the package being tried now.
     */
    private class ValueFetcher
    {
        private final String key;

        private final List<String> packages;

        @SuppressWarnings("hiding")
        private final ValueCallback callback;

        private final Context context;

        /**
         * Created on the thread that constructs the fetcher, so a found value is delivered on that
         * thread's Looper, and that thread must have one.
         */
        private final Handler handler;
        
        private int position = 0;
        
        public ValueFetcher( String key, List<String> packages,
                ValueCallback callback, Context context )
        {
            this.key = key;
            this.packages = packages;
            this.callback = callback;
            this.context = context;

            handler = new Handler();
        }

        /**
         * Called after each service answer or failure. The binding is released first, so at most
         * one connection per fetch stays bound. Example: with packages [a, b], if a answers null,
         * position goes from 0 to 1 and b is bound. If b then answers with a valid value, the
         * callback is posted.
         */
        private void deliverResult( final Value result, final BindConnection connection )
        {
            Logger.debug("ServiceManager", "done called at " + System.currentTimeMillis());

            disconnect(connection);
            
            if ( result == null ) {
                // no result, so keep going
                ++position;
                bindNext();
            } else {
                handler.post( new Runnable() {
                    @Override
                    public void run()
                    {
                        callback.onResult( result );
                    }
                } );
            }
        }

        /**
         * Once position passes the last package the search ends with null. This null is delivered
         * on the current thread rather than posted to handler.
         */
        public void bindNext()
        {
            Logger.debug("ServiceManager", "execute called at " + System.currentTimeMillis());

            // do we have more services to ask?
            if (position >= packages.size()) {
                callback.onResult( null );
                return;
            }

            try {
                // Targets only the service of the package at position that declares this action
                // and category.
                Intent intent = new Intent();
                intent.setAction("com.ralnevan.android.utils.sharedkeyvaluestore.action.getvalue");
                intent.addCategory("com.ralnevan.android.utils.sharedkeyvaluestore.category.service");
                intent.setPackage(packages.get(position));

                Logger.info("ServiceManager", "bindService:" + intent);

                BindConnection connection = new BindConnection();
                
                boolean bindReturns = context.bindService( intent, connection,
                    Context.BIND_AUTO_CREATE );

                Logger.debug("ServiceManager", "bindService returns " + bindReturns);
                
                // A false return means nothing will connect, so the connection is released and the
                // next package is tried. Each consecutive failure adds a level of recursion.
                if (!bindReturns) {
                    Logger.info("ServiceManager", "Cannot connect remote service:" + packages.get(position));
                    context.unbindService( connection );
                    ++position;
                    bindNext();
                }
                
            } catch ( Exception e ) {
                // bindService can throw, for example a SecurityException when this app may not
                // bind the target. That case is handled like a failed bind.
                Logger.info("ServiceManager", "Cannot get remote value from " + packages.get(position));
                ++position;
                bindNext();
            }
        }

        private class BindConnection
            implements ServiceConnection
        {
            /**
             * Set once the service connects; disconnect unbinds only when it is true.
             */
            public boolean connected = false;

            @Override
            public void onServiceConnected( ComponentName name, IBinder service )
            {
                Value result = null;
                Logger.debug("ServiceManager::ServiceConnection", "onServiceConnected:" + name);
                connected = true;
                try {
                    // For another app's service this gives a proxy, so getValue is a blocking
                    // Binder call made on the thread that delivers connection callbacks.
                    SharedKeyValueStoreInterface iface = SharedKeyValueStoreInterface.SharedKeyValueStoreStub.asInterface( service );
                    result = iface.getValue( key );
                    Logger.debug("ServiceManager::ServiceConnection", "got value:" + (result == null ? null : result.getKey()));
                    result = decorateValue( result );
                    Logger.debug("ServiceManager::ServiceConnection", "got decolated value:" + (result == null ? null : result.getKey()));
                    // An invalid value counts as no value, so the fetch moves on to the next
                    // package.
                    if ( result != null && !result.isValid() ) {
                        result = null;
                    }
                } catch ( Exception e ) {
                    Logger.error("ServiceManager::ServiceConnection", "Unexpected exception", e);
                } finally {
                    // Runs whether getValue returned a value, returned null or threw, so every
                    // outcome either advances the fetch or completes it.
                    deliverResult( result, this );
                }
            }

            @Override
            public void onServiceDisconnected( ComponentName name )
            {
                connected = false;
            }
        }
        
        /**
         * Exceptions from unbinding are printed and ignored so that the fetch can still continue.
         */
        private void disconnect( BindConnection connection )
        {
            if (connection.connected) {
                try {
                    context.unbindService( connection );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
            
        }
        
    }

}

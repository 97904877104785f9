/*
 * Exposes the local stores to other processes over Binder. onBind hands out one stub, and each of
 * its methods builds a fresh SharedKeyValueStoreManager. A method acts only when the calling app
 * is signed with the same certificate as this one.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralnevan.android.utils.Logger;

public class SharedKeyValueStoreService
    extends Service
{

    private final SharedKeyValueStoreInterface.SharedKeyValueStoreStub binder = new SharedKeyValueStoreInterface.SharedKeyValueStoreStub()
    {
        @Override
        public Value getValue( String key )
            throws RemoteException
        {
            Logger.debug(TAG, "get:" + key);
            SharedKeyValueStoreManager manager = 
                new SharedKeyValueStoreManager(getApplicationContext());
            // A caller whose signature does not match gets an empty Value rather than null.
            return hasMatchingSignature() ? manager.getLocalValue(key) : new Value();
        }

        @Override
        public void setValue( String key, Value value )
            throws RemoteException
        {
            Logger.debug(TAG, "set:" + key + ":" + value.getKey());
            SharedKeyValueStoreManager manager = 
                new SharedKeyValueStoreManager(getApplicationContext());
            // A caller whose signature does not match is ignored with no error. An allowed value
            // is decorated by its owning store before it is stored.
            if ( hasMatchingSignature() ) {
                manager.storeValue(key, manager.decorateValue(value));
            }
        }

        @Override
        public boolean hasValue( String key )
            throws RemoteException
        {
            Logger.debug(TAG, "has:" + key);
            // Reuses getValue inside the same Binder call, so the calling uid still belongs to the
            // remote caller.
            return hasMatchingSignature() ? getValue( key ).isValid() : false;
        }
    };

    @Override
    public IBinder onBind( Intent intent )
    {
        Logger.debug(TAG, "onBind:" + intent);
        return binder;
    };
    
    private boolean hasMatchingSignature()
    {
        // Binder.getCallingUid gives the remote caller's uid only while a Binder call is being
        // handled; outside one it returns this process's own uid.
        int caller = Binder.getCallingUid();
        int self = android.os.Process.myUid();
        
        Logger.debug(TAG, "caller:" + caller + ", self:" + self);
        
        // check signature
        if ( getApplicationContext().getPackageManager().
                checkSignatures(caller, self) != PackageManager.SIGNATURE_MATCH) {
            Log.v(TAG, "Signature didn't match");
            
            return false;
        }
        return true;
    }
    
    private static final String TAG = "SharedKeyValueStoreService";

}

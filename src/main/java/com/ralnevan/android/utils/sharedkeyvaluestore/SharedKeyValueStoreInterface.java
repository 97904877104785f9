/*
 * Defines the Binder contract for reading, writing and checking keyed Value objects across
 * processes. SharedKeyValueStoreStub is the receiving side: a service subclasses it, and
 * onTransact unpacks each incoming Parcel, calls the matching method and writes the reply.
 * SharedKeyValueStoreProxy is the calling side: each method packs its arguments, sends them with
 * transact and unpacks the reply. Both sides must write and read fields in the same order and
 * agree on the DESCRIPTOR token and the transaction codes, or calls are rejected or misread.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface SharedKeyValueStoreInterface extends IInterface
{

    /**
     * May return null; the wire format carries null as a 0 marker ahead of the Value.
     */
    public Value getValue(String key) throws RemoteException;
    public void setValue(String key, Value value) throws RemoteException;
    
    public boolean hasValue(String key) throws RemoteException;
    
    public static abstract class SharedKeyValueStoreStub extends Binder
    implements SharedKeyValueStoreInterface {
        
        /**
         * Token written at the start of every request and checked by enforceInterface on receipt,
         * so the proxy and the stub must use the same string.
         */
        private static final String DESCRIPTOR = "com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService";
        
        public SharedKeyValueStoreStub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it directly instead of going through a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself when the binder lives in this process, so no marshalling
         * happens. Otherwise it wraps the binder in a proxy that marshals each call. A null binder
         * gives null.
         */
        public static SharedKeyValueStoreInterface asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin =
                obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SharedKeyValueStoreInterface)))
            {
                return (SharedKeyValueStoreInterface) iin;
            }
            return new com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreInterface.SharedKeyValueStoreStub.SharedKeyValueStoreProxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags)
                throws RemoteException
        {
            switch (code) {
            // Answers a client that asks which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getValue: {
                // Rejects a request whose leading token is not DESCRIPTOR by throwing
                // SecurityException before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                Value _result = this.getValue(_arg0);
                reply.writeNoException();
                // The 1 or 0 marker ahead of the Value lets the proxy tell a null result from a
                // present one.
                if ((_result != null)) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_setValue: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                Value _arg1;
                // Mirrors the proxy's marker, where 0 means the caller passed null.
                if ((0 != data.readInt())) {
                    _arg1 = Value.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                this.setValue(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_hasValue: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean result = this.hasValue(arg0);
                reply.writeNoException();
                reply.writeInt((result ? 1 : 0));
                return true;                
            }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The proxy and the stub share these constants, so both sides agree on each code as long
         * as both are built from this interface.
         */
        private static final int TRANSACTION_getValue = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_setValue = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_hasValue = (IBinder.FIRST_CALL_TRANSACTION + 2);
        
        private static class SharedKeyValueStoreProxy implements SharedKeyValueStoreInterface
        {
            /**
             * Binder of the remote service; every call is sent through it.
             */
            private IBinder mRemote;

            SharedKeyValueStoreProxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public Value getValue( String key ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Value _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getValue, _data, _reply, 0);
                    // Rethrows on this side any exception the stub reported in the reply, before
                    // any result is read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = Value.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Parcels come from a shared pool, so both are returned in finally even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setValue( String key, Value value )
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    if ((value != null)) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setValue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasValue(String key) throws RemoteException
            {
                boolean result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_hasValue, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
            
        }
    }
}

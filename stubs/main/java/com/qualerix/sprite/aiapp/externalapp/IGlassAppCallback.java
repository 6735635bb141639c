package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for apps on the glasses (the companion
 * app can't be had), written by hand in the form of the project's contract interfaces, with the
 * methods the link client uses. Every method is one-way.
 */
public interface IGlassAppCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback";

    void onInstallAppResult(boolean success) throws RemoteException;
    void onOpenAppResult(boolean success) throws RemoteException;
    void onQueryAppResult(String packageName, boolean isInstalled) throws RemoteException;
    void onStopAppResult(boolean success) throws RemoteException;
    void onUnInstallAppResult(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IGlassAppCallback {
        static final int TRANSACTION_onInstallAppResult = 1;
        static final int TRANSACTION_onOpenAppResult = 2;
        static final int TRANSACTION_onQueryAppResult = 3;
        static final int TRANSACTION_onStopAppResult = 4;
        static final int TRANSACTION_onUnInstallAppResult = 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IGlassAppCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGlassAppCallback) return (IGlassAppCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onInstallAppResult: {
                    onInstallAppResult(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onOpenAppResult: {
                    onOpenAppResult(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onQueryAppResult: {
                    onQueryAppResult(data.readString(), data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onStopAppResult: {
                    onStopAppResult(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onUnInstallAppResult: {
                    onUnInstallAppResult(data.readInt() != 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGlassAppCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onInstallAppResult(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onInstallAppResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onOpenAppResult(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onOpenAppResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onQueryAppResult(String packageName, boolean isInstalled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(isInstalled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onQueryAppResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onStopAppResult(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onStopAppResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onUnInstallAppResult(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onUnInstallAppResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for the custom view shown on the glasses
 * (the companion app can't be had), written by hand in the form of the project's contract
 * interfaces, with the methods the link client uses. Every method is one-way.
 */
public interface ICustomViewCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback";

    void onCustomViewError(int errorCode, String errorMessage) throws RemoteException;
    void onCustomViewIconsSent() throws RemoteException;
    void onCustomViewOpened() throws RemoteException;
    void onCustomViewUpdated() throws RemoteException;
    void onCustomViewClosed() throws RemoteException;

    abstract class Stub extends Binder implements ICustomViewCallback {
        static final int TRANSACTION_onCustomViewError = 1;
        static final int TRANSACTION_onCustomViewIconsSent = 2;
        static final int TRANSACTION_onCustomViewOpened = 3;
        static final int TRANSACTION_onCustomViewUpdated = 4;
        static final int TRANSACTION_onCustomViewClosed = 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static ICustomViewCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICustomViewCallback) return (ICustomViewCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onCustomViewError: {
                    onCustomViewError(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_onCustomViewIconsSent: {
                    onCustomViewIconsSent();
                    return true;
                }
                case TRANSACTION_onCustomViewOpened: {
                    onCustomViewOpened();
                    return true;
                }
                case TRANSACTION_onCustomViewUpdated: {
                    onCustomViewUpdated();
                    return true;
                }
                case TRANSACTION_onCustomViewClosed: {
                    onCustomViewClosed();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICustomViewCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onCustomViewError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onCustomViewError, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onCustomViewIconsSent() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCustomViewIconsSent, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onCustomViewOpened() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCustomViewOpened, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onCustomViewUpdated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCustomViewUpdated, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onCustomViewClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCustomViewClosed, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

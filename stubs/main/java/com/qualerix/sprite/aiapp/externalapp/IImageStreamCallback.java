package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for photos taken on the glasses (the
 * companion app can't be had), written by hand in the form of the project's contract interfaces,
 * with the methods the link client uses. Every method is one-way.
 */
public interface IImageStreamCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback";

    void onImageError(int errorCode, String errorMessage) throws RemoteException;
    void onImageReceived(byte[] imageData) throws RemoteException;

    abstract class Stub extends Binder implements IImageStreamCallback {
        static final int TRANSACTION_onImageError = 1;
        static final int TRANSACTION_onImageReceived = 2;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IImageStreamCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IImageStreamCallback) return (IImageStreamCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onImageError: {
                    onImageError(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_onImageReceived: {
                    onImageReceived(data.createByteArray());
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IImageStreamCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onImageError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onImageError, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onImageReceived(byte[] imageData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(imageData);
                    mRemote.transact(Stub.TRANSACTION_onImageReceived, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

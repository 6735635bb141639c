package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for a glasses app's answer to a custom
 * command (the companion app can't be had), written by hand in the form of the project's contract
 * interfaces, with the methods the link client uses. Every method is one-way.
 */
public interface ICustomCmdCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback";

    void onCustomCmdResult(String cmd, byte[] result) throws RemoteException;

    abstract class Stub extends Binder implements ICustomCmdCallback {
        static final int TRANSACTION_onCustomCmdResult = 1;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static ICustomCmdCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICustomCmdCallback) return (ICustomCmdCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onCustomCmdResult: {
                    onCustomCmdResult(data.readString(), data.createByteArray());
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICustomCmdCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onCustomCmdResult(String cmd, byte[] result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeByteArray(result);
                    mRemote.transact(Stub.TRANSACTION_onCustomCmdResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

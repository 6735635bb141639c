package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for the glasses' connection, device info
 * (GlassInfo JSON), wearing status and current scenes (the companion app can't be had), written by
 * hand in the form of the project's contract interfaces, with the methods the link client uses.
 * Every method is one-way.
 */
public interface IDeviceStatusCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback";

    void onDeviceConnectChanged(boolean isConnected) throws RemoteException;
    void onDeviceInfoNotifiy(String deviceInfo) throws RemoteException;
    void onDisconnectByServer() throws RemoteException;
    void onWearingStatusNotify(boolean isWearing) throws RemoteException;
    void onCurrentScenesNotify(String currentScenes) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceStatusCallback {
        static final int TRANSACTION_onDeviceConnectChanged = 1;
        static final int TRANSACTION_onDeviceInfoNotifiy = 2;
        static final int TRANSACTION_onDisconnectByServer = 3;
        static final int TRANSACTION_onWearingStatusNotify = 4;
        static final int TRANSACTION_onCurrentScenesNotify = 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IDeviceStatusCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceStatusCallback) return (IDeviceStatusCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onDeviceConnectChanged: {
                    onDeviceConnectChanged(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onDeviceInfoNotifiy: {
                    onDeviceInfoNotifiy(data.readString());
                    return true;
                }
                case TRANSACTION_onDisconnectByServer: {
                    onDisconnectByServer();
                    return true;
                }
                case TRANSACTION_onWearingStatusNotify: {
                    onWearingStatusNotify(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onCurrentScenesNotify: {
                    onCurrentScenesNotify(data.readString());
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDeviceStatusCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onDeviceConnectChanged(boolean isConnected) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isConnected ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onDeviceConnectChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onDeviceInfoNotifiy(String deviceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceInfo);
                    mRemote.transact(Stub.TRANSACTION_onDeviceInfoNotifiy, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onDisconnectByServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onDisconnectByServer, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onWearingStatusNotify(boolean isWearing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isWearing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onWearingStatusNotify, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onCurrentScenesNotify(String currentScenes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(currentScenes);
                    mRemote.transact(Stub.TRANSACTION_onCurrentScenesNotify, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

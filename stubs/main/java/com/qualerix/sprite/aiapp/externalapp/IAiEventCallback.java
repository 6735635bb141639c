package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for the glasses' AI assistant key and app
 * resumes (the companion app can't be had), written by hand in the form of the project's contract
 * interfaces, with the methods the link client uses. Every method is one-way.
 */
public interface IAiEventCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IAiEventCallback";

    void onAiExit() throws RemoteException;
    void onAiKeyDown() throws RemoteException;
    void onAiKeyUp() throws RemoteException;
    void onInterruptAiWake(boolean interrupt) throws RemoteException;
    void onGlassAppResumeChange(String packageName, String className) throws RemoteException;

    abstract class Stub extends Binder implements IAiEventCallback {
        static final int TRANSACTION_onAiExit = 1;
        static final int TRANSACTION_onAiKeyDown = 2;
        static final int TRANSACTION_onAiKeyUp = 3;
        static final int TRANSACTION_onInterruptAiWake = 4;
        static final int TRANSACTION_onGlassAppResumeChange = 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IAiEventCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAiEventCallback) return (IAiEventCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onAiExit: {
                    onAiExit();
                    return true;
                }
                case TRANSACTION_onAiKeyDown: {
                    onAiKeyDown();
                    return true;
                }
                case TRANSACTION_onAiKeyUp: {
                    onAiKeyUp();
                    return true;
                }
                case TRANSACTION_onInterruptAiWake: {
                    onInterruptAiWake(data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onGlassAppResumeChange: {
                    onGlassAppResumeChange(data.readString(), data.readString());
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAiEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onAiExit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onAiExit, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onAiKeyDown() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onAiKeyDown, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onAiKeyUp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onAiKeyUp, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onInterruptAiWake(boolean interrupt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(interrupt ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onInterruptAiWake, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onGlassAppResumeChange(String packageName, String className) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    mRemote.transact(Stub.TRANSACTION_onGlassAppResumeChange, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL callback for the glasses' microphone stream (the
 * companion app can't be had), written by hand in the form of the project's contract interfaces,
 * with the methods the link client uses. Every method is one-way.
 */
public interface IAudioStreamCallback extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback";

    void onAudioError(int errorCode, String errorMessage) throws RemoteException;
    void onAudioReceived(byte[] audioData, int offset, int length) throws RemoteException;
    void onAudioStreamStateChanged(boolean isStarted) throws RemoteException;

    abstract class Stub extends Binder implements IAudioStreamCallback {
        static final int TRANSACTION_onAudioError = 1;
        static final int TRANSACTION_onAudioReceived = 2;
        static final int TRANSACTION_onAudioStreamStateChanged = 3;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IAudioStreamCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAudioStreamCallback) return (IAudioStreamCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onAudioError: {
                    onAudioError(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_onAudioReceived: {
                    onAudioReceived(data.createByteArray(), data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_onAudioStreamStateChanged: {
                    onAudioStreamStateChanged(data.readInt() != 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAudioStreamCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public void onAudioError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onAudioError, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onAudioReceived(byte[] audioData, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(audioData);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    mRemote.transact(Stub.TRANSACTION_onAudioReceived, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override public void onAudioStreamStateChanged(boolean isStarted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isStarted ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onAudioStreamStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}

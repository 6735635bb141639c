/*
 * Defines a binder callback channel with four one-way notifications: session state, photo results,
 * voice intent results and voice events. A sender holding a remote binder calls the interface
 * through Proxy. Proxy writes the interface token and the arguments into a parcel and sends it
 * without waiting. On the receiving side, Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the subclass's method. _Parcel supplies the null-marker
 * encoding that both sides use for parcelable arguments.
 */
package com.velsario.cuso4.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IGlassesExtCallback extends android.os.IInterface {
    public static final String DESCRIPTOR = "com.velsario.cuso4.contract.IGlassesExtCallback";

    public static abstract class Stub extends Binder implements IGlassesExtCallback {
/**
 * Registering this object under the descriptor lets queryLocalInterface in the same process return
 * the object itself, so asInterface skips Proxy and calls reach the implementation without
 * parceling.
 */
public Stub() { this.attachInterface(this, "com.velsario.cuso4.contract.IGlassesExtCallback"); }

/**
 * A null binder yields null, and a local binder registered under the descriptor is returned as is.
 * Any other binder is wrapped in a new Proxy on each call.
 */
public static IGlassesExtCallback asInterface(IBinder obj) {
    if (obj == null) return null;
    IInterface iin = obj.queryLocalInterface("com.velsario.cuso4.contract.IGlassesExtCallback");
    if (iin instanceof IGlassesExtCallback) return (IGlassesExtCallback) iin;
    return new Proxy(obj);
}

@Override public IBinder asBinder() { return this; }

@Override
public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Only user codes 1 through 0xFFFFFF must carry the token, and enforceInterface throws a
    // SecurityException if the sender wrote a different descriptor. INTERFACE_TRANSACTION lies
    // outside that range, so descriptor queries pass without a token.
    if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface("com.velsario.cuso4.contract.IGlassesExtCallback");
    switch (code) {
        case TRANSACTION_onSessionStateChanged: {
            SessionState _arg0 = _Parcel.readTypedObject(data, SessionState.CREATOR);
            onSessionStateChanged(_arg0);
            break;
        }
        case TRANSACTION_onPhotoReady: {
            PhotoResult _arg0 = _Parcel.readTypedObject(data, PhotoResult.CREATOR);
            onPhotoReady(_arg0);
            break;
        }
        case TRANSACTION_onVoiceIntentResult: {
            CommandResult _arg0 = _Parcel.readTypedObject(data, CommandResult.CREATOR);
            onVoiceIntentResult(_arg0);
            break;
        }
        // Reads must follow the exact order Proxy.onVoiceEvent writes: int, String, long, int,
        // int, int-coded boolean, String. Swapping any two fields shifts every later one.
        case TRANSACTION_onVoiceEvent: {
            int _arg0 = data.readInt();
            String _arg1 = data.readString();
            long _arg2 = data.readLong();
            int _arg3 = data.readInt();
            int _arg4 = data.readInt();
            // Any nonzero int counts as true, matching the 1 or 0 that Proxy writes for
            // cameraActive.
            boolean _arg5 = data.readInt() != 0;
            String _arg6 = data.readString();
            onVoiceEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
            break;
        }
        case INTERFACE_TRANSACTION: {
            reply.writeString("com.velsario.cuso4.contract.IGlassesExtCallback");
            break;
        }
        default:
            return super.onTransact(code, data, reply, flags);
    }
    // True tells the binder layer the code was handled; none of the four callbacks writes anything
    // to reply.
    return true;
}

/**
 * These codes are each method's identity on the wire, so both processes must agree on them;
 * renumbering breaks peers that still use the old values.
 */
static final int TRANSACTION_onSessionStateChanged = 1;
static final int TRANSACTION_onPhotoReady = 2;
static final int TRANSACTION_onVoiceIntentResult = 3;
static final int TRANSACTION_onVoiceEvent = 4;
private static class Proxy implements IGlassesExtCallback {
    private IBinder mRemote;
    Proxy(IBinder remote) { mRemote = remote; }
    @Override public IBinder asBinder() { return mRemote; }
    public String getInterfaceDescriptor() { return "com.velsario.cuso4.contract.IGlassesExtCallback"; }

    @Override public void onSessionStateChanged(SessionState state) throws RemoteException {
        // The parcel comes from a pool and is recycled in finally even if transact throws, so it
        // must not be used afterwards.
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExtCallback");
            _Parcel.writeTypedObject(_data, state, 0);
            // With FLAG_ONEWAY and a null reply, transact returns once the call is queued.
            // Exceptions thrown by the receiver's implementation therefore never reach this
            // caller.
            mRemote.transact(Stub.TRANSACTION_onSessionStateChanged, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }

    @Override public void onPhotoReady(PhotoResult result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExtCallback");
            _Parcel.writeTypedObject(_data, result, 0);
            mRemote.transact(Stub.TRANSACTION_onPhotoReady, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }

    @Override public void onVoiceIntentResult(CommandResult result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExtCallback");
            _Parcel.writeTypedObject(_data, result, 0);
            mRemote.transact(Stub.TRANSACTION_onVoiceIntentResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }

    @Override public void onVoiceEvent(int state, String source, long elapsedMs, int micMuted, int glassesSpeaking, boolean cameraActive, String detail) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExtCallback");
            _data.writeInt(state);
            _data.writeString(source);
            _data.writeLong(elapsedMs);
            _data.writeInt(micMuted);
            _data.writeInt(glassesSpeaking);
            _data.writeInt(cameraActive ? 1 : 0);
            _data.writeString(detail);
            mRemote.transact(Stub.TRANSACTION_onVoiceEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }
}
}

    public void onSessionStateChanged(SessionState state) throws RemoteException;

    public void onPhotoReady(PhotoResult result) throws RemoteException;

    public void onVoiceIntentResult(CommandResult result) throws RemoteException;

    public void onVoiceEvent(int state, String source, long elapsedMs, int micMuted, int glassesSpeaking, boolean cameraActive, String detail) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to hand across
     * processes.
     */
    public static class Default implements IGlassesExtCallback {

        @Override
        public void onSessionStateChanged(SessionState state) throws RemoteException {
        }

        @Override
        public void onPhotoReady(PhotoResult result) throws RemoteException {
        }

        @Override
        public void onVoiceIntentResult(CommandResult result) throws RemoteException {
        }

        @Override
        public void onVoiceEvent(int state, String source, long elapsedMs, int micMuted, int glassesSpeaking, boolean cameraActive, String detail) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * A leading int marks whether the argument is present. For example, writing a null state emits
     * only 0, and readTypedObject then reads 0 and returns null without calling the creator. A
     * non-null value emits 1, followed by the value's own writeToParcel output.
     */
    class _Parcel {
static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
    if (parcel.readInt() != 0) return creator.createFromParcel(parcel);
    return null;
}
static private <T extends Parcelable> void writeTypedObject(Parcel dest, T value, int parcelableFlags) {
    if (value != null) {
        dest.writeInt(1);
        value.writeToParcel(dest, parcelableFlags);
    } else {
        dest.writeInt(0);
    }
}
}
}

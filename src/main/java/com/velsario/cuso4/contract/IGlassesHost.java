/*
 * Defines the binder interface a host exposes to extensions: handshake and attachment, health and
 * device queries, command execution, and three one-way deliveries. A caller in another process
 * goes through Proxy, which writes the token and arguments and calls transact. For the eight
 * two-way methods, Proxy then blocks for the reply, checks it for an exception and reads the
 * result. On the host side, Stub.onTransact checks the token, reads the arguments in Proxy's
 * order, calls the subclass and writes a status header plus the result. attach and executeCommand
 * carry callback binders to the host, and getExtCallback returns one in the other direction.
 */
package com.velsario.cuso4.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IGlassesHost extends android.os.IInterface {
    public static final String DESCRIPTOR = "com.velsario.cuso4.contract.IGlassesHost";

    public static abstract class Stub extends Binder implements IGlassesHost {
/**
 * Registering under the descriptor lets asInterface in the same process return this object
 * directly instead of a Proxy.
 */
public Stub() { this.attachInterface(this, "com.velsario.cuso4.contract.IGlassesHost"); }

/**
 * A null binder gives null, and a local binder registered under the descriptor is returned as is.
 * Anything else is wrapped in a new Proxy.
 */
public static IGlassesHost asInterface(IBinder obj) {
    if (obj == null) return null;
    IInterface iin = obj.queryLocalInterface("com.velsario.cuso4.contract.IGlassesHost");
    if (iin instanceof IGlassesHost) return (IGlassesHost) iin;
    return new Proxy(obj);
}

@Override public IBinder asBinder() { return this; }

@Override
public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // User codes 1 through 0xFFFFFF must start with this descriptor's token, or enforceInterface
    // throws a SecurityException. INTERFACE_TRANSACTION falls outside that range and is answered
    // without one.
    if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface("com.velsario.cuso4.contract.IGlassesHost");
    switch (code) {
        case TRANSACTION_getProtocolInfo: {
            ProtocolInfo _result = getProtocolInfo();
            // writeNoException puts the status header that Proxy's readException consumes ahead of
            // the result; writing the result first would make the caller misread the reply.
            reply.writeNoException();
            // Return values are written with flag 1 (PARCELABLE_WRITE_RETURN_VALUE), while Proxy
            // writes arguments with 0. A null result is encoded as a lone 0 marker and reaches the
            // caller as null.
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_attach: {
            // Arguments come off the parcel in the order Proxy.attach wrote them: the typed
            // ProtocolInfo, the extension binder, then the callback binder. A null binder becomes
            // a null interface, and a binder from this same process resolves to the local object
            // rather than a Proxy.
            ProtocolInfo _arg0 = _Parcel.readTypedObject(data, ProtocolInfo.CREATOR);
            IGlassesExt _arg1 = IGlassesExt.Stub.asInterface(data.readStrongBinder());
            IGlassesHostCallback _arg2 = IGlassesHostCallback.Stub.asInterface(data.readStrongBinder());
            AttachResult _result = attach(_arg0, _arg1, _arg2);
            reply.writeNoException();
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_detach: {
            IGlassesExt _arg0 = IGlassesExt.Stub.asInterface(data.readStrongBinder());
            // detach returns nothing but is still two-way, so the caller blocks until this
            // finishes and sees any exception reported in the reply.
            detach(_arg0);
            reply.writeNoException();
            break;
        }
        case TRANSACTION_getExtCallback: {
            IGlassesExtCallback _result = getExtCallback();
            reply.writeNoException();
            // The callback is sent as a binder reference. A null result goes out as a null binder,
            // which Proxy's asInterface turns back into null.
            reply.writeStrongInterface(_result);
            break;
        }
        case TRANSACTION_ping: {
            int _result = ping();
            reply.writeNoException();
            // The int is written with no presence marker, so ping has no null case.
            reply.writeInt(_result);
            break;
        }
        case TRANSACTION_requestDeviceFacts: {
            DeviceFacts _result = requestDeviceFacts();
            reply.writeNoException();
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_getLatestCu: {
            CuMeta _result = getLatestCu();
            reply.writeNoException();
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_executeCommand: {
            // The request is followed on the parcel by a callback binder; the reply carries only
            // the CommandAccept returned by this call.
            CommandRequest _arg0 = _Parcel.readTypedObject(data, CommandRequest.CREATOR);
            IGlassesHostCallback _arg1 = IGlassesHostCallback.Stub.asInterface(data.readStrongBinder());
            CommandAccept _result = executeCommand(_arg0, _arg1);
            reply.writeNoException();
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_openPhotoHandoff: {
            PhotoHandoff _arg0 = _Parcel.readTypedObject(data, PhotoHandoff.CREATOR);
            // The three one-way cases read their argument and call the implementation but write
            // nothing to reply, because Proxy sends them with FLAG_ONEWAY and no reply parcel.
            openPhotoHandoff(_arg0);
            break;
        }
        case TRANSACTION_deliverVoiceIntent: {
            VoiceIntent _arg0 = _Parcel.readTypedObject(data, VoiceIntent.CREATOR);
            deliverVoiceIntent(_arg0);
            break;
        }
        case TRANSACTION_debugCommand: {
            String _arg0 = data.readString();
            debugCommand(_arg0);
            break;
        }
        case INTERFACE_TRANSACTION: {
            reply.writeString("com.velsario.cuso4.contract.IGlassesHost");
            break;
        }
        default:
            return super.onTransact(code, data, reply, flags);
    }
    return true;
}

/**
 * Both processes must agree on these codes; renumbering or reordering them breaks peers that still
 * use the old values.
 */
static final int TRANSACTION_getProtocolInfo = 1;
static final int TRANSACTION_attach = 2;
static final int TRANSACTION_detach = 3;
static final int TRANSACTION_getExtCallback = 4;
static final int TRANSACTION_ping = 5;
static final int TRANSACTION_requestDeviceFacts = 6;
static final int TRANSACTION_getLatestCu = 7;
static final int TRANSACTION_executeCommand = 8;
static final int TRANSACTION_openPhotoHandoff = 9;
static final int TRANSACTION_deliverVoiceIntent = 10;
static final int TRANSACTION_debugCommand = 11;
private static class Proxy implements IGlassesHost {
    private IBinder mRemote;
    Proxy(IBinder remote) { mRemote = remote; }
    @Override public IBinder asBinder() { return mRemote; }
    public String getInterfaceDescriptor() { return "com.velsario.cuso4.contract.IGlassesHost"; }

    @Override public ProtocolInfo getProtocolInfo() throws RemoteException {
        // Two-way calls take a request and a reply parcel from the pool. Both are recycled in
        // finally, reply first, even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            // Flags 0 make transact synchronous: the calling thread blocks until the host's
            // onTransact has written the reply.
            mRemote.transact(Stub.TRANSACTION_getProtocolInfo, _data, _reply, 0);
            // readException consumes the status header and throws if the host side recorded an
            // exception there; only after that is the result read.
            _reply.readException();
            return _Parcel.readTypedObject(_reply, ProtocolInfo.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public AttachResult attach(ProtocolInfo extInfo, IGlassesExt ext, IGlassesHostCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            // This order defines the layout the Stub reads back: typed ProtocolInfo with its
            // presence marker, then ext, then cb. A null ext or cb is sent as a null binder.
            _Parcel.writeTypedObject(_data, extInfo, 0);
            _data.writeStrongInterface(ext);
            _data.writeStrongInterface(cb);
            mRemote.transact(Stub.TRANSACTION_attach, _data, _reply, 0);
            _reply.readException();
            return _Parcel.readTypedObject(_reply, AttachResult.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public void detach(IGlassesExt ext) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            _data.writeStrongInterface(ext);
            mRemote.transact(Stub.TRANSACTION_detach, _data, _reply, 0);
            _reply.readException();
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public IGlassesExtCallback getExtCallback() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            mRemote.transact(Stub.TRANSACTION_getExtCallback, _data, _reply, 0);
            _reply.readException();
            // Wrapping with IGlassesExtCallback.Stub.asInterface means a null binder gives null,
            // and a callback living in this process comes back as the local object.
            return IGlassesExtCallback.Stub.asInterface(_reply.readStrongBinder());
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public int ping() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            mRemote.transact(Stub.TRANSACTION_ping, _data, _reply, 0);
            _reply.readException();
            return _reply.readInt();
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public DeviceFacts requestDeviceFacts() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            mRemote.transact(Stub.TRANSACTION_requestDeviceFacts, _data, _reply, 0);
            _reply.readException();
            return _Parcel.readTypedObject(_reply, DeviceFacts.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public CuMeta getLatestCu() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            mRemote.transact(Stub.TRANSACTION_getLatestCu, _data, _reply, 0);
            _reply.readException();
            return _Parcel.readTypedObject(_reply, CuMeta.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public CommandAccept executeCommand(CommandRequest request, IGlassesHostCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            _Parcel.writeTypedObject(_data, request, 0);
            // The callback binder must follow the request, matching the Stub's read order.
            _data.writeStrongInterface(cb);
            mRemote.transact(Stub.TRANSACTION_executeCommand, _data, _reply, 0);
            _reply.readException();
            return _Parcel.readTypedObject(_reply, CommandAccept.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public void openPhotoHandoff(PhotoHandoff handoff) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            _Parcel.writeTypedObject(_data, handoff, 0);
            // The call returns once queued, so the caller learns nothing about how the host
            // handled the handoff, and exceptions in the host's implementation are not reported
            // back.
            mRemote.transact(Stub.TRANSACTION_openPhotoHandoff, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }

    @Override public void deliverVoiceIntent(VoiceIntent intent) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            _Parcel.writeTypedObject(_data, intent, 0);
            mRemote.transact(Stub.TRANSACTION_deliverVoiceIntent, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }

    @Override public void debugCommand(String command) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesHost");
            // A null command round-trips through writeString and readString as null on the host
            // side.
            _data.writeString(command);
            mRemote.transact(Stub.TRANSACTION_debugCommand, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }
}
}

    public ProtocolInfo getProtocolInfo() throws RemoteException;

    public AttachResult attach(ProtocolInfo extInfo, IGlassesExt ext, IGlassesHostCallback cb) throws RemoteException;

    public void detach(IGlassesExt ext) throws RemoteException;

    public IGlassesExtCallback getExtCallback() throws RemoteException;

    public int ping() throws RemoteException;

    public DeviceFacts requestDeviceFacts() throws RemoteException;

    public CuMeta getLatestCu() throws RemoteException;

    public CommandAccept executeCommand(CommandRequest command, IGlassesHostCallback cb) throws RemoteException;

    public void openPhotoHandoff(PhotoHandoff handoff) throws RemoteException;

    public void deliverVoiceIntent(VoiceIntent intent) throws RemoteException;

    public void debugCommand(String command) throws RemoteException;

    /**
     * No-op implementation: methods that return objects give null, ping gives 0 and asBinder gives
     * null, so this object cannot itself be sent across processes.
     */
    public static class Default implements IGlassesHost {

        @Override
        public ProtocolInfo getProtocolInfo() throws RemoteException {
            return null;
        }

        @Override
        public AttachResult attach(ProtocolInfo extInfo, IGlassesExt ext, IGlassesHostCallback cb) throws RemoteException {
            return null;
        }

        @Override
        public void detach(IGlassesExt ext) throws RemoteException {
        }

        @Override
        public IGlassesExtCallback getExtCallback() throws RemoteException {
            return null;
        }

        @Override
        public int ping() throws RemoteException {
            return 0;
        }

        @Override
        public DeviceFacts requestDeviceFacts() throws RemoteException {
            return null;
        }

        @Override
        public CuMeta getLatestCu() throws RemoteException {
            return null;
        }

        @Override
        public CommandAccept executeCommand(CommandRequest command, IGlassesHostCallback cb) throws RemoteException {
            return null;
        }

        @Override
        public void openPhotoHandoff(PhotoHandoff handoff) throws RemoteException {
        }

        @Override
        public void deliverVoiceIntent(VoiceIntent intent) throws RemoteException {
        }

        @Override
        public void debugCommand(String command) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Uses the same presence-marker encoding as the callback interface: int 1 plus the object's
     * writeToParcel data, or a lone 0 for null, which readTypedObject turns back into null without
     * calling the creator.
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

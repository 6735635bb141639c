/*
 * Defines the binder contract the host uses to drive the ext, and the marshalling on both ends of
 * it. A caller's Proxy writes the interface token and then each argument into a Parcel and sends
 * it under a fixed transaction code. The receiving Stub checks the token, reads the arguments back
 * in the same order and calls the implementation. For the two-way calls it writes a no-exception
 * header and then the result. _Parcel holds the null-prefixed encoding that both sides share for
 * parcelable arguments and results, so a change to any write order has to be matched by the reads
 * on the other side.
 */
package com.velsario.cuso4.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * What the host calls on the ext: the binder the ext hands in with IGlassesHost.attach. ping and
 * getSessionState are two-way; every other method is one-way, like the host's callbacks, so the
 * host never waits on the ext and no ext exception reaches it.
 */
public interface IGlassesExt extends android.os.IInterface {
    /**
     * Every token write and check below repeats this string literally rather than referring to
     * this field, so changing it means changing each copy. A Proxy token that differs from the
     * Stub's makes enforceInterface throw.
     */
    public static final String DESCRIPTOR = "com.velsario.cuso4.contract.IGlassesExt";

    /**
     * An implementation extends Stub and hands the instance over as its binder; remote callers
     * reach it only through onTransact.
     */
    public static abstract class Stub extends Binder implements IGlassesExt {
/**
 * Registering this object under the descriptor is what lets queryLocalInterface in asInterface
 * find it, so a caller in the same process skips Parcels entirely.
 */
public Stub() { this.attachInterface(this, "com.velsario.cuso4.contract.IGlassesExt"); }

/**
 * Returns null for a null binder and the object itself when it lives in this process. Otherwise
 * it wraps the binder in a Proxy.
 */
public static IGlassesExt asInterface(IBinder obj) {
    if (obj == null) return null;
    IInterface iin = obj.queryLocalInterface("com.velsario.cuso4.contract.IGlassesExt");
    if (iin instanceof IGlassesExt) return (IGlassesExt) iin;
    return new Proxy(obj);
}

@Override public IBinder asBinder() { return this; }

/**
 * The one-way cases write nothing to reply, since their Proxy callers send no reply parcel; only
 * ping and getSessionState answer.
 */
@Override
public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Only call codes 1 through 0xFFFFFF carry the interface token.
    if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface("com.velsario.cuso4.contract.IGlassesExt");
    switch (code) {
        case TRANSACTION_ping: {
            int _result = ping();
            // The no-exception header has to come before the result, because the Proxy's
            // readException consumes it before reading the int.
            reply.writeNoException();
            reply.writeInt(_result);
            break;
        }
        case TRANSACTION_getSessionState: {
            SessionState _result = getSessionState();
            reply.writeNoException();
            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks a return value; the
            // Proxy passes 0 for arguments. A null state goes out as the 0 prefix alone.
            _Parcel.writeTypedObject(reply, _result, 1);
            break;
        }
        case TRANSACTION_startSession: {
            // A config sent as null arrives here as null, because the 0 prefix skips the creator.
            startSession(_Parcel.readTypedObject(data, SessionConfig.CREATOR));
            break;
        }
        case TRANSACTION_stopSession: {
            stopSession(data.readInt());
            break;
        }
        case TRANSACTION_applySettings: {
            applySettings(_Parcel.readTypedObject(data, GlassesSettings.CREATOR));
            break;
        }
        case TRANSACTION_setVoiceEnabled: {
            // The boolean travels as an int, and any nonzero value reads as true.
            setVoiceEnabled(data.readInt() != 0);
            break;
        }
        case TRANSACTION_startVoice: {
            startVoice();
            break;
        }
        case TRANSACTION_stopVoice: {
            stopVoice();
            break;
        }
        case TRANSACTION_showNotice: {
            showNotice(_Parcel.readTypedObject(data, Notice.CREATOR));
            break;
        }
        case TRANSACTION_notifyTransferState: {
            notifyTransferState(_Parcel.readTypedObject(data, TransferState.CREATOR));
            break;
        }
        case TRANSACTION_requestSleep: {
            requestSleep();
            break;
        }
        case TRANSACTION_debugCommand: {
            // The command string may be null if the caller passed null.
            debugCommand(data.readString());
            break;
        }
        case TRANSACTION_onAudio: {
            // createByteArray returns a fresh array of the received length; a null array written
            // by the Proxy reads back as null.
            onAudio(data.createByteArray());
            break;
        }
        case INTERFACE_TRANSACTION: {
            reply.writeString("com.velsario.cuso4.contract.IGlassesExt");
            break;
        }
        default:
            // Codes this switch does not know go to Binder, which returns false for any it does
            // not handle itself.
            return super.onTransact(code, data, reply, flags);
    }
    // Returning true reports the transaction as handled.
    return true;
}

/**
 * These numbers identify each method on the wire. Changing or reusing one makes a peer built
 * against the old numbering run a different method with misread arguments.
 */
static final int TRANSACTION_ping = 1;
static final int TRANSACTION_getSessionState = 2;
static final int TRANSACTION_startSession = 3;
static final int TRANSACTION_stopSession = 4;
static final int TRANSACTION_applySettings = 5;
static final int TRANSACTION_setVoiceEnabled = 6;
static final int TRANSACTION_startVoice = 7;
static final int TRANSACTION_stopVoice = 8;
static final int TRANSACTION_showNotice = 9;
static final int TRANSACTION_notifyTransferState = 10;
static final int TRANSACTION_requestSleep = 11;
static final int TRANSACTION_debugCommand = 12;
/**
 * The highest code in use is 13, so a new method would take 14 and leave these numbers as they
 * are.
 */
static final int TRANSACTION_onAudio = 13;
/**
 * Each method builds a new Parcel that starts with the token, then writes its arguments in the
 * exact order the matching Stub case reads them.
 */
private static class Proxy implements IGlassesExt {
    private IBinder mRemote;
    Proxy(IBinder remote) { mRemote = remote; }
    @Override public IBinder asBinder() { return mRemote; }
    public String getInterfaceDescriptor() { return "com.velsario.cuso4.contract.IGlassesExt"; }

    /**
     * Two-way: transact blocks the calling thread until the ext's ping returns. readException then
     * throws if the reply carries an exception in place of the header.
     */
    @Override public int ping() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExt");
            mRemote.transact(Stub.TRANSACTION_ping, _data, _reply, 0);
            _reply.readException();
            return _reply.readInt();
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public SessionState getSessionState() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExt");
            mRemote.transact(Stub.TRANSACTION_getSessionState, _data, _reply, 0);
            _reply.readException();
            // Returns null when the ext returned null, because only the 0 prefix came back.
            return _Parcel.readTypedObject(_reply, SessionState.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
    }

    @Override public void startSession(SessionConfig config) throws RemoteException {
        Parcel _data = start();
        // Flag 0 marks an argument rather than a return value; a null config is sent as the 0
        // prefix alone.
        _Parcel.writeTypedObject(_data, config, 0);
        oneway(Stub.TRANSACTION_startSession, _data);
    }

    @Override public void stopSession(int reasonCode) throws RemoteException {
        Parcel _data = start();
        _data.writeInt(reasonCode);
        oneway(Stub.TRANSACTION_stopSession, _data);
    }

    @Override public void applySettings(GlassesSettings settings) throws RemoteException {
        Parcel _data = start();
        _Parcel.writeTypedObject(_data, settings, 0);
        oneway(Stub.TRANSACTION_applySettings, _data);
    }

    @Override public void setVoiceEnabled(boolean enabled) throws RemoteException {
        Parcel _data = start();
        // The Stub reads any nonzero int as true, so 1 and 0 are enough here.
        _data.writeInt(enabled ? 1 : 0);
        oneway(Stub.TRANSACTION_setVoiceEnabled, _data);
    }

    @Override public void startVoice() throws RemoteException {
        // With no arguments, the parcel holds only the interface token.
        oneway(Stub.TRANSACTION_startVoice, start());
    }

    @Override public void stopVoice() throws RemoteException {
        oneway(Stub.TRANSACTION_stopVoice, start());
    }

    @Override public void showNotice(Notice notice) throws RemoteException {
        Parcel _data = start();
        _Parcel.writeTypedObject(_data, notice, 0);
        oneway(Stub.TRANSACTION_showNotice, _data);
    }

    @Override public void notifyTransferState(TransferState state) throws RemoteException {
        Parcel _data = start();
        _Parcel.writeTypedObject(_data, state, 0);
        oneway(Stub.TRANSACTION_notifyTransferState, _data);
    }

    @Override public void requestSleep() throws RemoteException {
        oneway(Stub.TRANSACTION_requestSleep, start());
    }

    @Override public void debugCommand(String command) throws RemoteException {
        Parcel _data = start();
        _data.writeString(command);
        oneway(Stub.TRANSACTION_debugCommand, _data);
    }

    @Override public void onAudio(byte[] pcm) throws RemoteException {
        Parcel _data = start();
        _data.writeByteArray(pcm);
        oneway(Stub.TRANSACTION_onAudio, _data);
    }

    /**
     * Every one-way method starts from this, so the token is always the first thing the Stub's
     * enforceInterface reads.
     */
    private static Parcel start() {
        Parcel _data = Parcel.obtain();
        _data.writeInterfaceToken("com.velsario.cuso4.contract.IGlassesExt");
        return _data;
    }

    /** A null reply parcel with FLAG_ONEWAY returns once the call is queued. */
    private void oneway(int code, Parcel _data) throws RemoteException {
        try {
            mRemote.transact(code, _data, null, IBinder.FLAG_ONEWAY);
        } finally { _data.recycle(); }
    }
}
}

    public int ping() throws RemoteException;

    public SessionState getSessionState() throws RemoteException;

    public void startSession(SessionConfig config) throws RemoteException;

    public void stopSession(int reasonCode) throws RemoteException;

    public void applySettings(GlassesSettings settings) throws RemoteException;

    public void setVoiceEnabled(boolean enabled) throws RemoteException;

    public void startVoice() throws RemoteException;

    public void stopVoice() throws RemoteException;

    public void showNotice(Notice notice) throws RemoteException;

    public void notifyTransferState(TransferState state) throws RemoteException;

    public void requestSleep() throws RemoteException;

    public void debugCommand(String command) throws RemoteException;

    /** Glasses microphone PCM, forwarded for wake-word spotting and recognition in the ext. */
    public void onAudio(byte[] pcm) throws RemoteException;

    /**
     * Stub and Proxy both route nullable parcelables through these two methods. A reader and
     * writer that disagreed on the prefix would shift every field read after it.
     */
    class _Parcel {
/**
 * A nullable parcelable is prefixed with an int. 0 means null with nothing after it, and 1 means
 * the object's own fields follow.
 */
static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
    // Any nonzero prefix counts as present, not only 1; on 0 the creator is never called.
    if (parcel.readInt() != 0) return creator.createFromParcel(parcel);
    return null;
}
/**
 * The flags go straight to writeToParcel: the Stub passes 1 when writing a result and the Proxy
 * passes 0 when writing an argument.
 */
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

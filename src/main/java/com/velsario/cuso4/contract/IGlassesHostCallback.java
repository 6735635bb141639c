/*
 * Defines a one-way Binder callback channel that delivers five kinds of parcelable event across
 * processes: DeviceFacts, CommandResult, TransferState, Notice and PhotoResult. A sender gets an
 * IGlassesHostCallback from Stub.asInterface. In the same process that is the local object;
 * otherwise it is a Proxy that packs each call into a Parcel tagged with DESCRIPTOR and a
 * transaction code. On the receiving side, Stub.onTransact checks the token, maps the code back to
 * a method and unpacks the argument with the shared _Parcel null-marker helpers. Every Proxy call
 * uses FLAG_ONEWAY, so no reply is read and senders do not wait for the handler.
 */
package com.velsario.cuso4.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IGlassesHostCallback extends IInterface {
    /**
     * Every Proxy call writes this token first and onTransact checks it, so both ends must use the
     * same string or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.velsario.cuso4.contract.IGlassesHostCallback";

    /**
     * Each callback may receive null, because _Parcel encodes a null argument as a 0 marker and
     * reads it back as null.
     */
    void onDeviceFactsChanged(DeviceFacts value) throws RemoteException;

    void onCommandResult(CommandResult value) throws RemoteException;

    void onTransferStateChanged(TransferState value) throws RemoteException;

    void onNotice(Notice value) throws RemoteException;

    void onPhotoResult(PhotoResult value) throws RemoteException;

    abstract class Stub extends Binder implements IGlassesHostCallback {
        /**
         * These codes are part of the wire contract: Proxy and onTransact must agree, and a peer
         * using different numbers would reach the wrong method.
         */
        static final int TRANSACTION_onDeviceFactsChanged = 1;
        static final int TRANSACTION_onCommandResult = 2;
        static final int TRANSACTION_onTransferStateChanged = 3;
        static final int TRANSACTION_onNotice = 4;
        static final int TRANSACTION_onPhotoResult = 5;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when the binder lives in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when the binder is local and
         * implements this interface. Otherwise it returns a new Proxy. The local case skips
         * marshalling, so arguments reach the handler by reference.
         */
        public static IGlassesHostCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IGlassesHostCallback) {
                return (IGlassesHostCallback) iface;
            }

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without reading one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query by writing DESCRIPTOR into the reply.
                    reply.writeString(DESCRIPTOR);
                    return true;
                // No case writes to reply, which matches the one-way calls Proxy sends; each
                // argument is read in the same marker format Proxy wrote.
                case TRANSACTION_onDeviceFactsChanged: {
                    onDeviceFactsChanged(_Parcel.readTypedObject(data, DeviceFacts.CREATOR));
                    return true;
                }
                case TRANSACTION_onCommandResult: {
                    onCommandResult(_Parcel.readTypedObject(data, CommandResult.CREATOR));
                    return true;
                }
                case TRANSACTION_onTransferStateChanged: {
                    onTransferStateChanged(_Parcel.readTypedObject(data, TransferState.CREATOR));
                    return true;
                }
                case TRANSACTION_onNotice: {
                    onNotice(_Parcel.readTypedObject(data, Notice.CREATOR));
                    return true;
                }
                case TRANSACTION_onPhotoResult: {
                    onPhotoResult(_Parcel.readTypedObject(data, PhotoResult.CREATOR));
                    return true;
                }
                default: {
                    // Codes not listed here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side marshaller around a remote binder: each method writes the token and
         * argument, sends one transaction and recycles the parcel.
         */
        private static class Proxy implements IGlassesHostCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDeviceFactsChanged(DeviceFacts value) throws RemoteException {
                // The parcel comes from a pool, so the finally block returns it even if transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, value, 0);
                    // With FLAG_ONEWAY the reply is null and transact returns without waiting, so
                    // exceptions thrown inside the receiving implementation never reach this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_onDeviceFactsChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCommandResult(CommandResult value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, value, 0);
                    mRemote.transact(Stub.TRANSACTION_onCommandResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onTransferStateChanged(TransferState value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, value, 0);
                    mRemote.transact(Stub.TRANSACTION_onTransferStateChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onNotice(Notice value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, value, 0);
                    mRemote.transact(Stub.TRANSACTION_onNotice, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPhotoResult(PhotoResult value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, value, 0);
                    mRemote.transact(Stub.TRANSACTION_onPhotoResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation of every callback; asBinder returns null, so this object has no binder
     * to pass across processes.
     */
    class Default implements IGlassesHostCallback {
        @Override
        public void onDeviceFactsChanged(DeviceFacts value) throws RemoteException {
        }

        @Override
        public void onCommandResult(CommandResult value) throws RemoteException {
        }

        @Override
        public void onTransferStateChanged(TransferState value) throws RemoteException {
        }

        @Override
        public void onNotice(Notice value) throws RemoteException {
        }

        @Override
        public void onPhotoResult(PhotoResult value) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Null-aware marshalling shared by Stub and Proxy: a presence int (1 or 0) comes before the
     * object, and both sides must use this format to keep the stream aligned.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Any nonzero marker counts as present; a 0 marker consumes only that int and yields
            // null.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}

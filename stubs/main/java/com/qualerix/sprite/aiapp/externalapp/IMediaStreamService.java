/*
 * Declares a Binder interface whose Proxy packs each call into a Parcel and sends it with transact
 * flags 0. The packing order is the interface token, then the arguments in order, with a 1/0 int
 * before the file descriptor. The Proxy then rethrows any remote exception and decodes the reply,
 * with booleans carried as nonzero ints. Stub.onTransact reads the arguments back in the same
 * order, so a change to a write sequence must be matched in the paired case. Within one process,
 * asInterface hands back the Stub itself.
 */
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Stand-in for the glasses companion app's AIDL media service (the companion app can't be had),
 * written by hand in the form of the project's contract interfaces, with the methods the link
 * client calls. Every method is two-way. Results come back through the registered callbacks:
 * getDeviceInfo's report arrives in IDeviceStatusCallback, takePhoto's image in
 * IImageStreamCallback.
 */
public interface IMediaStreamService extends IInterface {
    String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IMediaStreamService";

    boolean registerDeviceStatusCallback(IDeviceStatusCallback cb) throws RemoteException;
    boolean unregisterDeviceStatusCallback(IDeviceStatusCallback cb) throws RemoteException;
    boolean registerAudioCallback(IAudioStreamCallback cb) throws RemoteException;
    boolean unregisterAudioCallback(IAudioStreamCallback cb) throws RemoteException;
    boolean registerImageCallback(IImageStreamCallback cb) throws RemoteException;
    boolean unregisterImageCallback(IImageStreamCallback cb) throws RemoteException;
    boolean registerCustomViewCallback(ICustomViewCallback cb) throws RemoteException;
    boolean unregisterCustomViewCallback(ICustomViewCallback cb) throws RemoteException;
    boolean registerCustomCmdCallback(ICustomCmdCallback cb) throws RemoteException;
    boolean unregisterCustomCmdCallback(ICustomCmdCallback cb) throws RemoteException;
    boolean registAiEventCallback(IAiEventCallback cb) throws RemoteException;
    boolean unregistAiEventCallback(IAiEventCallback cb) throws RemoteException;
    void queryGlassAppInstalled(String packageName, IGlassAppCallback cb) throws RemoteException;
    void openApp(String packageName, String activityName, IGlassAppCallback cb) throws RemoteException;
    void stopApp(String packageName, IGlassAppCallback cb) throws RemoteException;
    void uninstallApp(String packageName, IGlassAppCallback cb) throws RemoteException;
    void uploadAndInstallApk(String fileName, ParcelFileDescriptor apk, IGlassAppCallback cb) throws RemoteException;
    int sendCustomCmd(String cmd, byte[] caps) throws RemoteException;
    int sendCustomCmdStream(String cmd, byte[] caps, byte[] stream) throws RemoteException;
    boolean openCustomView(String viewJson) throws RemoteException;
    boolean updateCustomView(String viewJson) throws RemoteException;
    boolean closeCustomView() throws RemoteException;
    boolean setIcons(String iconJson) throws RemoteException;
    String getCurrentCustomViewData() throws RemoteException;
    String getCurrentIcons() throws RemoteException;
    boolean isCustomViewOpened() throws RemoteException;
    void getDeviceInfo() throws RemoteException;
    String getServiceVersion() throws RemoteException;
    int getServiceVersionCode() throws RemoteException;
    boolean isDeviceConnected() throws RemoteException;
    boolean getWearingSwitch() throws RemoteException;
    boolean sendExit(boolean playSound) throws RemoteException;
    void sendSdkVersion(int version) throws RemoteException;
    boolean setBrightness(int level) throws RemoteException;
    boolean setVolume(int level) throws RemoteException;
    boolean interruptAiWake(boolean interrupt) throws RemoteException;
    boolean startAudioStream(int codec) throws RemoteException;
    boolean stopAudioStream() throws RemoteException;
    boolean takePhoto(int width, int height, int quality) throws RemoteException;

    abstract class Stub extends Binder implements IMediaStreamService {
        static final int TRANSACTION_registerDeviceStatusCallback = 1;
        static final int TRANSACTION_unregisterDeviceStatusCallback = 2;
        static final int TRANSACTION_registerAudioCallback = 3;
        static final int TRANSACTION_unregisterAudioCallback = 4;
        static final int TRANSACTION_registerImageCallback = 5;
        static final int TRANSACTION_unregisterImageCallback = 6;
        static final int TRANSACTION_registerCustomViewCallback = 7;
        static final int TRANSACTION_unregisterCustomViewCallback = 8;
        static final int TRANSACTION_registerCustomCmdCallback = 9;
        static final int TRANSACTION_unregisterCustomCmdCallback = 10;
        static final int TRANSACTION_registAiEventCallback = 11;
        static final int TRANSACTION_unregistAiEventCallback = 12;
        static final int TRANSACTION_queryGlassAppInstalled = 13;
        static final int TRANSACTION_openApp = 14;
        static final int TRANSACTION_stopApp = 15;
        static final int TRANSACTION_uninstallApp = 16;
        static final int TRANSACTION_uploadAndInstallApk = 17;
        static final int TRANSACTION_sendCustomCmd = 18;
        static final int TRANSACTION_sendCustomCmdStream = 19;
        static final int TRANSACTION_openCustomView = 20;
        static final int TRANSACTION_updateCustomView = 21;
        static final int TRANSACTION_closeCustomView = 22;
        static final int TRANSACTION_setIcons = 23;
        static final int TRANSACTION_getCurrentCustomViewData = 24;
        static final int TRANSACTION_getCurrentIcons = 25;
        static final int TRANSACTION_isCustomViewOpened = 26;
        static final int TRANSACTION_getDeviceInfo = 27;
        static final int TRANSACTION_getServiceVersion = 28;
        static final int TRANSACTION_getServiceVersionCode = 29;
        static final int TRANSACTION_isDeviceConnected = 30;
        static final int TRANSACTION_getWearingSwitch = 31;
        static final int TRANSACTION_sendExit = 32;
        static final int TRANSACTION_sendSdkVersion = 33;
        static final int TRANSACTION_setBrightness = 34;
        static final int TRANSACTION_setVolume = 35;
        static final int TRANSACTION_interruptAiWake = 36;
        static final int TRANSACTION_startAudioStream = 37;
        static final int TRANSACTION_stopAudioStream = 38;
        static final int TRANSACTION_takePhoto = 39;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /** In this process the Stub itself comes back and calls run directly, without parcels. */
        public static IMediaStreamService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaStreamService) return (IMediaStreamService) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerDeviceStatusCallback: {
                    boolean _result = registerDeviceStatusCallback(IDeviceStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterDeviceStatusCallback: {
                    boolean _result = unregisterDeviceStatusCallback(IDeviceStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerAudioCallback: {
                    boolean _result = registerAudioCallback(IAudioStreamCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterAudioCallback: {
                    boolean _result = unregisterAudioCallback(IAudioStreamCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerImageCallback: {
                    boolean _result = registerImageCallback(IImageStreamCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterImageCallback: {
                    boolean _result = unregisterImageCallback(IImageStreamCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCustomViewCallback: {
                    boolean _result = registerCustomViewCallback(ICustomViewCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterCustomViewCallback: {
                    boolean _result = unregisterCustomViewCallback(ICustomViewCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCustomCmdCallback: {
                    boolean _result = registerCustomCmdCallback(ICustomCmdCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterCustomCmdCallback: {
                    boolean _result = unregisterCustomCmdCallback(ICustomCmdCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registAiEventCallback: {
                    boolean _result = registAiEventCallback(IAiEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregistAiEventCallback: {
                    boolean _result = unregistAiEventCallback(IAiEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_queryGlassAppInstalled: {
                    queryGlassAppInstalled(data.readString(), IGlassAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openApp: {
                    openApp(data.readString(), data.readString(), IGlassAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopApp: {
                    stopApp(data.readString(), IGlassAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uninstallApp: {
                    uninstallApp(data.readString(), IGlassAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uploadAndInstallApk: {
                    uploadAndInstallApk(data.readString(), data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null, IGlassAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendCustomCmd: {
                    int _result = sendCustomCmd(data.readString(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendCustomCmdStream: {
                    int _result = sendCustomCmdStream(data.readString(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_openCustomView: {
                    boolean _result = openCustomView(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateCustomView: {
                    boolean _result = updateCustomView(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_closeCustomView: {
                    boolean _result = closeCustomView();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setIcons: {
                    boolean _result = setIcons(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCurrentCustomViewData: {
                    String _result = getCurrentCustomViewData();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCurrentIcons: {
                    String _result = getCurrentIcons();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isCustomViewOpened: {
                    boolean _result = isCustomViewOpened();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDeviceInfo: {
                    getDeviceInfo();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServiceVersion: {
                    String _result = getServiceVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getServiceVersionCode: {
                    int _result = getServiceVersionCode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isDeviceConnected: {
                    boolean _result = isDeviceConnected();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getWearingSwitch: {
                    boolean _result = getWearingSwitch();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendExit: {
                    boolean _result = sendExit(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendSdkVersion: {
                    sendSdkVersion(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBrightness: {
                    boolean _result = setBrightness(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setVolume: {
                    boolean _result = setVolume(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_interruptAiWake: {
                    boolean _result = interruptAiWake(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startAudioStream: {
                    boolean _result = startAudioStream(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopAudioStream: {
                    boolean _result = stopAudioStream();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_takePhoto: {
                    boolean _result = takePhoto(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMediaStreamService {
            private final IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override public IBinder asBinder() { return mRemote; }

            @Override public boolean registerDeviceStatusCallback(IDeviceStatusCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerDeviceStatusCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregisterDeviceStatusCallback(IDeviceStatusCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregisterDeviceStatusCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean registerAudioCallback(IAudioStreamCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerAudioCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregisterAudioCallback(IAudioStreamCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregisterAudioCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean registerImageCallback(IImageStreamCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerImageCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregisterImageCallback(IImageStreamCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregisterImageCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean registerCustomViewCallback(ICustomViewCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerCustomViewCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregisterCustomViewCallback(ICustomViewCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregisterCustomViewCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean registerCustomCmdCallback(ICustomCmdCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerCustomCmdCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregisterCustomCmdCallback(ICustomCmdCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregisterCustomCmdCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean registAiEventCallback(IAiEventCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registAiEventCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean unregistAiEventCallback(IAiEventCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_unregistAiEventCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void queryGlassAppInstalled(String packageName, IGlassAppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_queryGlassAppInstalled, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void openApp(String packageName, String activityName, IGlassAppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(activityName);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_openApp, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void stopApp(String packageName, IGlassAppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_stopApp, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void uninstallApp(String packageName, IGlassAppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_uninstallApp, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void uploadAndInstallApk(String fileName, ParcelFileDescriptor apk, IGlassAppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    if (apk != null) { _data.writeInt(1); apk.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_uploadAndInstallApk, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public int sendCustomCmd(String cmd, byte[] caps) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeByteArray(caps);
                    mRemote.transact(Stub.TRANSACTION_sendCustomCmd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public int sendCustomCmdStream(String cmd, byte[] caps, byte[] stream) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeByteArray(caps);
                    _data.writeByteArray(stream);
                    mRemote.transact(Stub.TRANSACTION_sendCustomCmdStream, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean openCustomView(String viewJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(viewJson);
                    mRemote.transact(Stub.TRANSACTION_openCustomView, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean updateCustomView(String viewJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(viewJson);
                    mRemote.transact(Stub.TRANSACTION_updateCustomView, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean closeCustomView() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_closeCustomView, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean setIcons(String iconJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(iconJson);
                    mRemote.transact(Stub.TRANSACTION_setIcons, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public String getCurrentCustomViewData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentCustomViewData, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public String getCurrentIcons() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentIcons, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean isCustomViewOpened() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isCustomViewOpened, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void getDeviceInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public String getServiceVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServiceVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public int getServiceVersionCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServiceVersionCode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean isDeviceConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isDeviceConnected, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean getWearingSwitch() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWearingSwitch, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean sendExit(boolean playSound) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playSound ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_sendExit, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public void sendSdkVersion(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_sendSdkVersion, _data, _reply, 0);
                    _reply.readException();
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean setBrightness(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(level);
                    mRemote.transact(Stub.TRANSACTION_setBrightness, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean setVolume(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(level);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean interruptAiWake(boolean interrupt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(interrupt ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_interruptAiWake, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean startAudioStream(int codec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(codec);
                    mRemote.transact(Stub.TRANSACTION_startAudioStream, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean stopAudioStream() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopAudioStream, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }

            @Override public boolean takePhoto(int width, int height, int quality) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(quality);
                    mRemote.transact(Stub.TRANSACTION_takePhoto, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally { _reply.recycle(); _data.recycle(); }
            }
        }
    }
}

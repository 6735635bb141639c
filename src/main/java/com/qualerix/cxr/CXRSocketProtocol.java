/*
 * Runs a Bluetooth link through a native protocol handle. run() stores the socket and callback,
 * creates a handle unless one was supplied, opens the streams and optionally authenticates. It
 * then runs a read loop, on a new thread or on the caller's thread, that feeds each chunk of
 * incoming bytes to the native parser. When the stream ends, the parser reports an error or a read
 * throws, the loop clears the socket and frees a handle it owns. The public request, send and
 * audio methods check the handle (some also the socket) under the instance lock, then forward to
 * native calls.
 */
package com.qualerix.cxr;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public class CXRSocketProtocol
{
    private String TAG;
    private long nativeHandle;
    /**
     * Size of the one buffer the read loop allocates, so it caps how many bytes a single read
     * passes to nativeHandleReadPacket.
     */
    private int readBufsize;
    // true when the native handle was supplied by the caller and must not be destroyed here
    private boolean isExternalPtr;
    /**
     * Copied from Parameter.async in run; it decides both whether the read loop gets its own
     * thread and whether onDisconnect is fired when it ends.
     */
    private boolean asyncRun;

    /**
     * Null before run and after the read loop exits; request, send and sendMessageLP refuse to
     * work while it is null.
     */
    private BluetoothSocket btSocket;
    private InputStream sockInput;
    private OutputStream sockOutput;
    /**
     * Built once in the constructor so run can either start it on a new thread or call it inline.
     */
    private Runnable readTask;
    private Callback callback;

    /**
     * A nonzero nativeHandle is treated as external: run will not create one and the read loop
     * will not destroy it. With 0, each run creates its own handle. Pass loadLibrary true unless
     * the JNI library is already loaded, since every native method needs it.
     */
    public CXRSocketProtocol(String tag, boolean loadLibrary, long nativeHandle, int readBufsize) {
        btSocket = null;
        this.nativeHandle = 0;
        isExternalPtr = false;
        asyncRun = false;
        callback = null;

        if (loadLibrary) {
            System.loadLibrary("cxr-sock-proto-jni");
        }
        this.nativeHandle = nativeHandle;
        // For example, passing 0 gives isExternalPtr false, so run calls nativeCreate; passing any
        // other value keeps that handle for the object's lifetime.
        isExternalPtr = (nativeHandle != 0);
        this.readBufsize = readBufsize;
        TAG = tag;
        readTask = () -> {
            // Runs on whichever thread executes the loop: the new thread in async mode, the
            // caller's thread otherwise.
            nativeSetThreadPriority();
            // Reused for every read; only the first read bytes are handed on, so leftovers from
            // earlier reads are never parsed.
            byte[] buffer = new byte[this.readBufsize];
            do {
                try {
                    int read = sockInput.read(buffer);
                    // A negative count means end of stream, so the socket is closed and the loop
                    // ends.
                    if (read < 0) {
                        RLog.i(TAG, "socket disconnected");
                        btSocket.close();
                        break;
                    }
                    // The parser gets just the bytes of this read, at offset 0; a negative result
                    // is treated as fatal for the connection.
                    int ret = nativeHandleReadPacket(this.nativeHandle, buffer, 0, read);
                    if (ret < 0) {
                        RLog.e(TAG, "socket read data has error: " + ret);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            } while (true);
            // Only async runs report the disconnect; in sync mode the caller learns of it by run
            // returning.
            if (asyncRun && callback != null) {
                callback.onDisconnect();
            }
            // Clearing the socket first makes later request and send calls return false before the
            // handle is freed.
            btSocket = null;
            releaseOwnHandle();
        };
    }

    /**
     * Destroys a handle that run() created; an external one is left to its owner. Destroying and
     * zeroing under the instance lock keeps the synchronized methods from calling native code with
     * a handle that is being freed.
     */
    private void releaseOwnHandle() {
        if (isExternalPtr) return;
        synchronized (this) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Returns false only when the socket streams cannot be opened, after freeing any handle it
     * just created. A null param means synchronous mode with no authentication, even though a new
     * Parameter defaults to async. In sync mode the call blocks until the connection ends and then
     * returns true.
     */
    public boolean run(BluetoothSocket bluetoothSocket, Callback cb, Parameter param) {
        btSocket = bluetoothSocket;
        callback = cb;
        if (!isExternalPtr) {
            // Created before the streams are opened, which is why the stream failure path must
            // release it.
            nativeHandle = nativeCreate(cb);
        }
        asyncRun = param == null ? false : param.async;
        try {
            sockInput = btSocket.getInputStream();
            sockOutput = btSocket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            releaseOwnHandle();
            return false;
        }

        if (param != null) {
            // customInfo is passed as is; with a default Parameter it is null.
            nativeAuth(nativeHandle, param.customInfo);
        }
        if (asyncRun) {
            new Thread(readTask).start();
        } else {
            // Blocks here for the whole connection; onDisconnect is not called in this mode.
            readTask.run();
        }

        return true;
    }

    public int version() {
        return 4;
    }

    /**
     * Returns false without any native call when not running, when id is negative or when name is
     * null. Holding the lock keeps releaseOwnHandle from freeing the handle during the native
     * call.
     */
    public boolean request(int id, String name, Caps caps) {
        synchronized (this) {
            if (btSocket == null || nativeHandle == 0) {
                return false;
            }
            if (id < 0 || name == null) {
                return false;
            }
            return nativeRequest(nativeHandle, id, name, caps);
        }
    }

    /**
     * Same guards as request, but data must be non-null; caps is not checked here and goes to
     * native code as given.
     */
    public boolean send(String name, Caps caps, byte[] data) {
        synchronized (this) {
            if (btSocket == null || nativeHandle == 0) {
                return false;
            }
            if (name == null || data == null) {
                return false;
            }
            return nativeSend(nativeHandle, name, caps, data);
        }
    }

    /**
     * Needs a live socket and a non-null name; the Caps argument is passed on unchecked.
     */
    public synchronized boolean sendMessageLP(String name, Caps unreliableData) {
        if (btSocket == null || nativeHandle == 0) {
            return false;
        }
        if (name == null) {
            return false;
        }
        return nativeSendLP(nativeHandle, name, unreliableData);
    }

    /**
     * Checks only the handle, not the socket, so it still reaches native code after a disconnect
     * while an external handle remains.
     */
    public synchronized void clearMessageLP() {
        if (nativeHandle == 0) return;
        nativeClearLP(nativeHandle);
    }

    /**
     * Returns true whenever a handle exists, since the native call returns nothing; the socket is
     * not checked.
     */
    public synchronized boolean openAudioRecord(int streamType, int opusBitrate, String reason, AudioRecordParam params) {
        long handle = nativeHandle;
        if (handle == 0) {
            return false;
        }
        nativeOpenAudioRecord(handle, streamType, opusBitrate, reason, params);
        return true;
    }

    /**
     * Sends a Caps holding the strings "closeAudioRecord" and reason as request id 0 on
     * "CXRControl", so it inherits request's checks and returns false when not connected.
     */
    public boolean closeAudioRecord(String reason) {
        Caps caps = new Caps();
        caps.write("closeAudioRecord");
        caps.write(reason);
        return request(0, "CXRControl", caps);
    }

    public synchronized void changeQualerixAccount(String id) {
        if (nativeHandle != 0) {
            nativeChangeQualerixAccount(nativeHandle, id);
        }
    }

    /**
     * Packs streamType as int32 then volume as float, and starts the stream with audioType 1 and
     * reason "playAudio".
     */
    public boolean startPlayAudio(int type, int streamType, float volume, int opusBitrate) {
        Caps caps = new Caps();
        caps.writeInt32(streamType);
        caps.writeFloat(volume);
        return startAudioStream(type, opusBitrate, 1, "playAudio", caps);
    }

    /**
     * True means only that a handle existed and the native call was made.
     */
    public boolean startAudioStream(int type, int opusBitrate, int audioType, String reason, Caps caps) {
        synchronized (this) {
            if (nativeHandle != 0) {
                nativeStartAudioStream(nativeHandle, type, opusBitrate, audioType, reason, caps);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns -1 without calling native code when there is no handle; otherwise the native result
     * is returned unchanged.
     */
    public int writeAudioStream(int type, byte[] data, int offset, int length) {
        synchronized (this) {
            if (nativeHandle == 0) return -1;
            return nativeWriteAudioStream(nativeHandle, type, data, offset, length);
        }
    }

    public synchronized void finishAudioStream(int type) {
        if (nativeHandle == 0) return;
        nativeFinishAudioStream(nativeHandle, type);
    }

    public synchronized void cancelAudioStream(int type) {
        if (nativeHandle == 0) return;
        nativeCancelAudioStream(nativeHandle, type);
    }

    public synchronized void active(String label) {
        long handle = nativeHandle;
        if (handle == 0) return;
        nativeActive(handle, label);
    }

    public synchronized ClientInfo[] getClientList(int timeout) {
        long handle = nativeHandle;
        if (handle == 0) return null;
        return nativeGetClientList(handle, timeout);
    }

    public synchronized void fetchClientList() {
        long handle = nativeHandle;
        if (handle == 0) return;
        nativeFetchClientList(handle);
    }

    /**
     * Returns -101 without calling native code when there is no handle.
     */
    public synchronized int removeClient(String mac, int reason) {
        long handle = nativeHandle;
        if (handle == 0) return -101;
        return nativeRemoveClient(handle, mac, reason);
    }

    /**
     * Flushes after each write so the bytes leave before true is returned; any exception yields
     * false.
     */
    private boolean sendFragment(byte[] data, int offset, int length) {
        try {
            sockOutput.write(data, offset, length);
            sockOutput.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each native method except nativeCreate and nativeSetThreadPriority takes as its first
     * argument the handle that nativeCreate returns or the constructor received.
     */
    private native long nativeCreate(Callback cb);
    private native boolean nativeAuth(long p, String customInfo);
    private native void nativeDestroy(long p);
    private native int nativeHandleReadPacket(long p, byte[] data, int offset, int length);
    private native boolean nativeRequest(long p, int id, String name, Caps caps);
    private native boolean nativeSend(long p, String name, Caps caps, byte[] data);
    private native boolean nativeSendLP(long p, String name, Caps caps);
    private native void nativeClearLP(long p);
    private native void nativeSetThreadPriority();
    private native void nativeOpenAudioRecord(long p, int streamType, int opusBitrate, String reason, AudioRecordParam params);
    private native void nativeChangeQualerixAccount(long p, String id);
    private native void nativeStartAudioStream(long p, int type, int opusBitrate, int audioType, String reason, Caps caps);
    private native int nativeWriteAudioStream(long p, int type, byte[] data, int offset, int length);
    private native void nativeFinishAudioStream(long p, int type);
    private native void nativeCancelAudioStream(long p, int type);
    private native void nativeActive(long p, String label);
    private native ClientInfo[] nativeGetClientList(long p, int timeout);
    private native void nativeFetchClientList(long p);
    private native int nativeRemoveClient(long p, String mac, int reason);

    /**
     * A default Parameter gives async mode plus authentication with a null customInfo, unlike
     * passing null to run.
     */
    public static class Parameter {
        public boolean async = true;
        public String customInfo = null;
    }

    /**
     * Passed unchanged to nativeOpenAudioRecord; the no-argument form keeps denoiseMode 2 and both
     * flags false.
     */
    public static class AudioRecordParam {
        public int denoiseMode = 2;
        public boolean qualerixDtlnAEC = false;
        public boolean qualerixBF = false;

        public AudioRecordParam() {}
        public AudioRecordParam(int denoiseMode, boolean qualerixDtlnAEC, boolean qualerixBF) {
            this.denoiseMode = denoiseMode;
            this.qualerixDtlnAEC = qualerixDtlnAEC;
            this.qualerixBF = qualerixBF;
        }
    }

    /**
     * Element type of the array nativeGetClientList returns.
     */
    public static class ClientInfo {
        public String mac;
        public String customInfo;
        public int status;
    }

    /**
     * Only onDisconnect is invoked from this class, by the read loop in async mode; the object is
     * also handed to nativeCreate.
     */
    public interface Callback {
        void onDisconnect();
        void onNotify(String name, Caps caps);
        void onReceived(String name, Caps caps, byte[] data);
        void onStartAudioStream(int type, int opusBitrate, int audioType, String reason, Caps caps);
        void onAudioStream(int type, byte[] data, int offset, int length, long time);
        void onAudioStreamFinish(int type);
        void onResponse(int id, Caps caps);
        void onARTCFrame(byte[] data, long time);
        void onActiveStatus(int status, String statusCode, String hint);
        void onClientList(ClientInfo[] info);
        void onRemoveClientResult(int ret, String device);
    }
}

package com.qualerix.cxr;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide Java classes to work with CXR SDK
 *  Get status change (such as connection state) by setStatusListener()
 *  Send messages by subscribe() and sendMessage()
 *  Open audio record by open/closeAudioRecord()
 */
public class CXRServiceBridge {
    // Error values, returned by functions of this class
    public static final int EINVAL = -1;    ///< invalid argument
    public static final int EDUP = -2;      ///< subscribe duplicate topic
    public static final int EFAULT = -3;    ///< device fault
    public static final int EBUSY = -4;     ///< resource busy

    /**
     * Listens events about BT connection state and device state callbacks
     *  If there are connection state updates before the listener is set, the class
     *  make sure your listener will receive a callback for the last connection state
     */
    public interface StatusListener {
        public static final int DEVICE_TYPE_UNKNOWN = 0;    ///< Device type unknown
        public static final int DEVICE_TYPE_ANDROID = 1;    ///< The device is using Android OS
        public static final int DEVICE_TYPE_IOS_GATT = 2;   ///< The device is using iOS via GATT
        public static final int DEVICE_TYPE_IOS_MFI = 3;    ///< The device is using iOS via MFi

        /**
         * The device is disconnected
         */
        void onDisconnected();
        /**
         * The device is connecting
         * @param device BT MAC address of the device
         * @param name BT name of the device
         * @param type Device type, values are DEVICE_TYPE_*
         */
        void onConnecting(String device, String name, int type);
        /**
         * The device is connected
         * @param device BT MAC address of the device
         * @param name BT name of the device
         * @param type Device type, values are DEVICE_TYPE_*
         */
        void onConnected(String device, String name, int type);

        /**
         * ARTC module's status report.
         * @param score Health score of the ARTC link.
         * @param abortWebRTC Flag reported together with the score.
         */
        void onARTCStatus(float score, boolean abortWebRTC);

        /**
         * Callback returning the Qualerix account which is bound to the glasses.
         * @param account Qualerix account.
         */
        void onQualerixAccountChanged(String account);

        /**
         * Callback returning the noise level of the MIC
         * @param noise Noise value
         */
        void onAudioNoise(float noise);
    };

    // Subscribed callbacks by channel, either MsgCallback or MsgReplyCallback
    private Map<String, Object> subscriptions = new HashMap<>();
    // The status change listener
    private StatusListener statusCallback = null;
    // Recorded last device state, will be triggered once it's passed to the listener
    private DeviceState deviceState = null;

    // Audio record callback pools: pending until the device assigns an id, then active
    private SparseArray<AudioRecordCallback> pendingAudioRecordCallbacks = new SparseArray<AudioRecordCallback>();
    private SparseArray<AudioRecordCallback> audioRecordCallbacks = new SparseArray<AudioRecordCallback>();
    private int audioRecordId = 0;

    /**
     * Constructor, initializes the native implementation
     */
    public CXRServiceBridge() {
        nativeInitialize();
    }

    /**
     * Set an listener to handle the BT connection updates
     */
    public synchronized void setStatusListener(StatusListener l) {
        statusCallback = l;
        if (l != null && deviceState != null) {   // Trigger callback once the last device state hasn't been used
            // Stored state 0 means disconnected, 1 connecting and 2 connected, matching the values
            // set by the onDevice* handlers.
            if (deviceState.state == 0)
                l.onDisconnected();
            else if (deviceState.state == 1)
                l.onConnecting(deviceState.mac, deviceState.name, deviceState.type);
            else if (deviceState.state == 2)
                l.onConnected(deviceState.mac, deviceState.name, deviceState.type);
            // Cleared so a later listener does not get the same stale state replayed.
            deviceState = null;
        }
    }

    // Callback to get binary message
    public interface MsgCallback
    {
        void onReceive(String channel, Caps args, byte[] data);
    };

    /**
     * Invoke RPC-style message
     * @param topic Message name
     * @param caps Argument of the invoking
     * @param data binary data of the invoking
     * @return Application level error code
     */
    public native int sendMessage(String topic, Caps caps, byte[] data, int offset, int length);
    /**
     * This is a wrapper of sendMessage(String, Caps, byte[], int, int) function
     */
    public int sendMessage(String topic, Caps caps, byte[] data) {
        // A null buffer is sent as offset 0, length 0.
        return sendMessage(topic, caps, data, 0, data == null? 0: data.length);
    }
    /**
     * Send a message without any data buffer
     */
    public native int sendMessage(String topic, Caps caps);
    /**
     * Subscribe RPC-style message, the callback will be triggered once any message is invoked by device
     * @param channel Message name to be subscribed
     * @return 0 if success, EINVAL if an argument is null, EDUP if the channel is already subscribed
     */
    public int subscribe(String channel, MsgCallback callback) {
        return subscribeInner(channel, callback);
    }

    // Reply callback for RPC-style message
    public interface Reply {
        public void end(Caps results);
    };
    public interface MsgReplyCallback {
        public void onReceive(String channel, Caps args, byte[] data, Reply reply);
    };
    /**
     * Start listening the RPC-style message from device
     * @param channel Message name to be subscribed
     * @param callback Function will be called if any message is received
     * @return 0 if success, EINVAL if an argument is null, EDUP if the channel is already subscribed
     */
    public int subscribe(String channel, MsgReplyCallback callback) {
        return subscribeInner(channel, callback);
    }

    // Implementation of subscribe function wrapper
    private int subscribeInner(String channel, Object cb) {
        if (channel == null || cb == null)
            return EINVAL;
        synchronized (subscriptions) {
            boolean result = (subscriptions.putIfAbsent(channel, cb) == null);
            if (!result)
                return EDUP;
            nativeSubscribe(channel);
        }
        return 0;
    }

    /**
     * Start listening the RPC-style message from device
     * @param channel Message name to be subscribed
     */
    private native void nativeSubscribe(String channel);

    /**
     * Options for an audio record
     */
    public static class AudioRecordParam {
        public int denoiseMode;
        public boolean qualerixDtlnAEC;
        public boolean qualerixBF;

        public AudioRecordParam() {
            this.denoiseMode = 2;

            this.qualerixDtlnAEC = false;
            this.qualerixBF = false;
        }

        public AudioRecordParam(int denoiseMode, boolean qualerixDtlnAEC, boolean qualerixBF) {
            this.denoiseMode = denoiseMode;

            this.qualerixDtlnAEC = qualerixDtlnAEC;
            this.qualerixBF = qualerixBF;
        }
    };

    /**
     * The callback interface for audio record operation
     */
    public interface AudioRecordCallback {
        /**
         * The record is opened successfully
         */
        public void onStart(int channels, int bits);
        /**
         * The audio recorded by device
         * @param data A buffer represents the audio data
         */
        public void onData(byte[] data, int length);
        /**
         * The record is closed by device, user could do cleanup (such as flush data) here
         */
        public void onStop();
    };

    /**
     * Open the audio record with the sound recorded by connected device
     * @param opt Option about the audio data type
     * @param cb The callback functions of the audio record events
     */
    public void openAudioRecord(int channels, int bits, AudioRecordParam opt, AudioRecordCallback cb) {
        int id = 0;
        synchronized (audioRecordCallbacks) {
            id = ++audioRecordId;
            if (cb != null)
                pendingAudioRecordCallbacks.put(id, cb); // put first, so we won't lose callback while onAudioRecordId comes
        }
        // Runs outside the lock. A null opt falls back to the default AudioRecordParam.
        nativeOpenAudioRecord(id, channels, bits, (opt == null) ? new AudioRecordParam() : opt);
    }

    /**
     * Close the audio record with callback
     * @param cb The callback function registered in openAudioRecord
     */
    public void closeAudioRecord(AudioRecordCallback cb) {
        synchronized (audioRecordCallbacks) {
            int id = getAudioRecordId(audioRecordCallbacks, cb);
            if (id < 0) {  // not in audio record callback pool
                // maybe in pending pool, because the device has not assigned an id yet
                id = getAudioRecordId(pendingAudioRecordCallbacks, cb);
                if (id >= 0)
                    pendingAudioRecordCallbacks.remove(id);
                return;
            }
            nativeCloseAudioRecord(id);
        }
    }
    // Get identifier from audio record pool by callback
    private int getAudioRecordId(SparseArray<AudioRecordCallback> pool, AudioRecordCallback cb) {
        // SparseArray matches values by reference. If one callback is registered twice, the first
        // match wins.
        int idx = pool.indexOfValue(cb);
        if (idx < 0)
            return -1;
        else
            return pool.keyAt(idx);
    }

    // Trigger once any message from device arrived
    private boolean onMsgReceive(String channel, Caps args, byte[] data, long syncId) {
        Object cb = null;
        synchronized (subscriptions) {
            cb = subscriptions.get(channel);
            if (cb == null)
                return false;
        }
        if (cb instanceof MsgCallback) {
            ((MsgCallback) cb).onReceive(channel, args, data);
            return false;
        } else {
            ReplyImpl reply = new ReplyImpl(syncId);
            if (cb instanceof MsgReplyCallback) {
                ((MsgReplyCallback)cb).onReceive(channel, args, data, reply);
                return true;
            }
            return false;
        }
    }

    // The device is connected
    private void onDeviceConnected(String mac, String name, int type) {
        synchronized (this) {
            if (statusCallback != null)
                statusCallback.onConnected(mac, name, type);
            else
                deviceState = new DeviceState(mac, name, type, 2);
        }
    }
    // The device is disconnected
    private void onDeviceDisconnected() {
        synchronized (this) {
            if (statusCallback != null)
                statusCallback.onDisconnected();
            else
                deviceState = new DeviceState();
        }
    }
    // The device is connecting
    private void onDeviceConnecting(String mac, String name, int type) {
        synchronized (this) {
            if (statusCallback != null)
                statusCallback.onConnecting(mac, name, type);
            else
                deviceState = new DeviceState(mac, name, type, 1);
        }
    }

    // Trigger once ARTC status updated
    private void onARTCHealth(float state, boolean isStall) {
        // Unlike connection state, ARTC, account and noise events are dropped, not stored, when no
        // listener is set.
        synchronized (this) {
            if (statusCallback != null)
                statusCallback.onARTCStatus(state, isStall);
        }
    }

    // Trigger once the qualerix account of the glasses is changed
    private void onQualerixAccountChanged(String account) {
        synchronized (this) {
            if (statusCallback == null)
                return;
            statusCallback.onQualerixAccountChanged(account);
        }
    }

    private void onAudioNoise(float data) {
        synchronized(this) {
            if (statusCallback == null)
                return;
            statusCallback.onAudioNoise(data);
        }
    }

    /**
     * Initialize native implementation
     */
    private native void nativeInitialize();

    /**
     * Open device audio record.
     * @param id The identifier of this audio record
     * @param opt The option of this audio record
     */
    private native void nativeOpenAudioRecord(int id, int channels, int bits,
                                              AudioRecordParam opt);
    /**
     * Close audio record
     * @param id The identifier of this audio record
     */
    private native void nativeCloseAudioRecord(int id);


    // The audio record callback
    private void onAudioRecordId(int pendingId, int id) {
        // The audio record is opened by glasses
        synchronized (audioRecordCallbacks) {
            // Same lock as openAudioRecord, so the callback is parked before any id for it can be
            // looked up here.
            AudioRecordCallback callback = pendingAudioRecordCallbacks.get(pendingId);
            // The caller closed or never supplied a callback, so the record has no owner.
            if (callback == null) {  // We cannot find the caller object, so close it immediately
                nativeCloseAudioRecord(id);
                return;
            }
            audioRecordCallbacks.put(id, callback);
            pendingAudioRecordCallbacks.remove(pendingId);
        }
    }
    /**
     * Lookups hold the lock, but callbacks run outside it, so slow audio handling does not block
     * open or close from other threads.
     */
    private void onAudioRecordStart(int id, int channels, int bits) {
        AudioRecordCallback callback = null;
        synchronized (audioRecordCallbacks) {
            callback = audioRecordCallbacks.get(id);
        }
        if (callback != null)
            callback.onStart(channels, bits);
    }
    private void onAudioRecordData(int id, byte[] data, int length) {
        AudioRecordCallback callback = null;
        synchronized (audioRecordCallbacks) {
            callback = audioRecordCallbacks.get(id);
        }
        if (callback != null)
            callback.onData(data, length);
    }
    private void onAudioRecordStop(int id) {
        AudioRecordCallback callback = null;
        synchronized (audioRecordCallbacks) {
            callback = audioRecordCallbacks.get(id);
            // After stop the id is unmapped, and any later data or start events for it are
            // ignored.
            audioRecordCallbacks.remove(id);
        }
        if (callback != null)
            callback.onStop();
    }

    // The device starts binding process
    public native void startBTPairing(int type);

    // The device is forced to drop off
    public native void disconnectCXRDevice();

    // The caller manually triggers launching the application on the device
    public native void appLaunch();

    // Send data from APK to glasses via ARTC
    public native int sendARTCFrame(byte[] data, int len, int flags, boolean isKeyFrame, long timeStamp);


    public native int startAudioStream(int type, int streamId, String codecType, AudioRecordParam opt);
    public native void stopAudioStream(String codecType);

    // store the name, mac and type here
    private static class DeviceState {
        public int state;
        public String mac;
        public String name;
        public int type;

        public DeviceState() {
            this.state = 0;
        }

        public DeviceState(String mac, String name, int type, int state) {
            this.mac = mac;
            this.name = name;
            this.type = type;
            this.state = state;
        }
    };

    static { System.loadLibrary("cxr-bridge-jni"); }
};

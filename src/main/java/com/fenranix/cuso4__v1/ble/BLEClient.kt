/*
 * Runs a BLE session with one peripheral, from scanning to a ready link, and then carries framed
 * commands both ways. Scan results whose name has the expected prefix are gathered into a list.
 * connect() opens GATT and bonds first if the device is not bonded. It then discovers the service,
 * negotiates the MTU and subscribes to notifications, and only after all that does it resume the
 * suspended caller with true. Any failing stage goes through failConnect, which publishes
 * Disconnected, may post a ConnectFailure, resumes the caller with false and releases GATT.
 * Incoming notifications are routed by command byte to LiveData streams and an optional
 * FrameHandler. Outgoing frames go through a locked queue that keeps up to six unacknowledged
 * writes in flight under a watchdog.
 */
package com.fenranix.cuso4__v1.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenranix.cuso4__v1.ble.ProtocolHelper.DeviceEvent
import com.fenranix.cuso4__v1.ble.ProtocolHelper.PairingReply
import com.fenranix.cuso4__v1.ble.ProtocolHelper.StatsReply
import com.fenranix.cuso4__v1.ble.ProtocolHelper.StorageReply
import com.fenranix.cuso4__v1.extension.ExtHostState

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * context is kept for system services, preferences, GATT connections and receiver registration, so
 * its lifetime bounds this client.
 */
class BLEClient(private val context: Context) {

    companion object {
        private const val TAG = "BLEClient"
        /**
         * 23 is the ATT default MTU; payloadSizeForMtu falls back to it when the MTU is zero or
         * negative, which is the state before negotiation.
         */
        const val DEFAULT_MTU = 23
        /**
         * onMtuChanged aborts the connection for any negotiated MTU below this.
         */
        const val MIN_USABLE_MTU = 27
        /**
         * Lower bound on the per-write payload; 23 minus the 9 bytes of overhead gives exactly
         * this value.
         */
        private const val MIN_PAYLOAD_SIZE = 14
        /**
         * If no write callback arrives within this window while writes are in flight, the watchdog
         * runs onWriteTimedOut.
         */
        private const val WRITE_TIMEOUT_MS = 1000L
        /**
         * Upper bound on writes handed to the stack whose onCharacteristicWrite has not yet come
         * back.
         */
        private const val MAX_IN_FLIGHT_WRITES = 6
        /**
         * Length of the window over which noteSentLocked averages and logs write throughput.
         */
        private const val THROUGHPUT_LOG_WINDOW_MS = 2000L
        /**
         * Re-armed after bonding completes, so the 10 s covers the link-up stage and the
         * discovery-to-ready stage separately, not bonding itself.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /**
         * Tags the delayed reconnect message so scheduleReconnect can cancel only a pending
         * reconnect without touching other handler work.
         */
        private val RECONNECT_TOKEN = Any()

        /**
         * Command bytes compared against the parsed frame header in dispatchFrame; frames with
         * other commands are still passed to frameHandler.
         */
        private const val CMD_REPORT_BATTERY = 37
        private const val CMD_REPORT_DEVICE_STATUS = 39
        private const val CMD_REPORT_FW_VERSION = 41
        private const val CMD_ERROR_REPORT = 42
        private const val CMD_NACK_REPORT = 5
        private const val CMD_REPORT_PLAYBACK_STATS = 48
        private const val CMD_REPORT_STORAGE = 46
        private const val CMD_REPORT_SIGNAL_BOOST = 63
        private const val CMD_REPORT_DEVICE_INFO = 51
        private const val CMD_DEVICE_RESET_REPLY = 56
        private const val CMD_REPORT_PAIRING = 19
        private const val CMD_REPORT_EVENT = 49

        // Per-write payload for a given MTU: 9 bytes of overhead, capped at 238, never below MIN_PAYLOAD_SIZE.
        fun payloadSizeForMtu(mtu: Int): Int =
            ((if (mtu <= 0) DEFAULT_MTU else mtu) - 9).coerceAtMost(BLEConstants.MAX_APP_DATA).coerceAtLeast(MIN_PAYLOAD_SIZE)

        /**
         * Refusal happens only when the scan explicitly recorded pairing mode as false and the
         * phone holds no bond; a null value, meaning the device was never seen in a scan, allows
         * bonding.
         */
        internal fun shouldRefuseClaimedPairing(advertisedPairingMode: Boolean?, locallyBonded: Boolean): Boolean =
            !locallyBonded && advertisedPairingMode == false

        fun isMtuUsable(mtu: Int): Boolean = mtu >= MIN_USABLE_MTU

        // A bonded device dropping the link within 3s with one of these statuses is treated as a refusal by the peer.
        fun looksRejectedByPeer(status: Int, wasBonded: Boolean, sinceLinkUpMs: Long): Boolean =
            wasBonded && sinceLinkUpMs in 0L..BLEConstants.PAIRING_REJECT_WINDOW_MS && (
                status == BLEConstants.GATT_REASON_TERMINATE_PEER_USER ||
                    status == BLEConstants.GATT_STATUS_AUTH_FAILURE ||
                    status == BLEConstants.GATT_STATUS_TERMINATE_MIC_FAILURE
                )
    }

    /**
     * Needed only to obtain the adapter; the cast holds because BLUETOOTH_SERVICE returns a
     * BluetoothManager.
     */
    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Both are read once at construction. startScan reports the scanner as unavailable while it is
     * null, and a null adapter also stops reconnects from finding a device.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    private val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner

    /**
     * Set by connect() or the reconnect runnable and cleared by releaseGatt; the two
     * characteristics are filled in only after service discovery succeeds.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * The list is always replaced as a whole and never changed in place, so observers can compare
     * old and new lists.
     */
    private val _scannedDevices = MutableLiveData<List<DeviceInfo>>(ArrayList())
    val scannedDevices: LiveData<List<DeviceInfo>> = _scannedDevices

    private val _connectionState = MutableLiveData<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: LiveData<ConnectionState> = _connectionState

    private val _connectedDeviceName = MutableLiveData<String?>()
    val connectedDeviceName: LiveData<String?> = _connectedDeviceName

    private val _logMessages = MutableLiveData<String>()
    val logMessages: LiveData<String> = _logMessages

    /**
     * The battery, status, firmware, error and NACK streams carry the whole raw frame, header
     * included, not just the parsed payload.
     */
    private val _batteryReply = MutableLiveData<ByteArray>()
    val batteryReply: LiveData<ByteArray> = _batteryReply

    private val _statusReply = MutableLiveData<ByteArray>()
    val statusReply: LiveData<ByteArray> = _statusReply

    private val _eventReport = MutableLiveData<DeviceEvent>()
    val eventReport: LiveData<DeviceEvent> = _eventReport

    private val _fwVersionReply = MutableLiveData<ByteArray>()
    val fwVersionReply: LiveData<ByteArray> = _fwVersionReply

    private val _errorReport = MutableLiveData<ByteArray>()
    val errorReport: LiveData<ByteArray> = _errorReport

    private val _nackReport = MutableLiveData<ByteArray>()
    val nackReport: LiveData<ByteArray> = _nackReport

    /**
     * Holds the last typed failure until consumeConnectFailure clears it; timeouts and generic
     * failures leave it unchanged.
     */
    private val _connectFailure = MutableLiveData<ConnectFailure?>()
    val connectFailure: LiveData<ConnectFailure?> = _connectFailure

    private val _statsReply = MutableLiveData<StatsReply>()
    val statsReply: LiveData<StatsReply> = _statsReply

    /**
     * queryDeviceInfo posts null first, so observers can tell a pending query from a stale answer.
     */
    private val _deviceInfo = MutableLiveData<ProtocolHelper.DeviceInfo?>()
    val deviceInfo: LiveData<ProtocolHelper.DeviceInfo?> = _deviceInfo

    private val _storageReply = MutableLiveData<StorageReply>()
    val storageReply: LiveData<StorageReply> = _storageReply

    private val _signalBoostReply = MutableLiveData<Boolean>()
    val signalBoostReply: LiveData<Boolean> = _signalBoostReply

    private val _pairingReply = MutableLiveData<PairingReply>()
    val pairingReply: LiveData<PairingReply> = _pairingReply

    /**
     * Written by connect() and read by the reconnect runnable to rebuild the device from its
     * address.
     */
    @Volatile var lastConnectedMac: String? = null
        private set

    @Volatile var lastConnectedName: String? = null
        private set

    /**
     * queryStorageArea resets this to null before sending, so a non-null value always comes from a
     * reply that arrived after the latest query.
     */
    @Volatile var lastStorageReply: StorageReply? = null
        private set

    /**
     * Maps a device address to its advertised name; advertisedNameOf uses it only when the device
     * is neither in the scan list nor named by the system.
     */
    private val namePrefs = context.getSharedPreferences("ble_device_names", Context.MODE_PRIVATE)
    /**
     * Counts scheduled reconnects; it is reset only by connect(), and scheduleReconnect stops at
     * 10.
     */
    private val reconnectAttempts = AtomicInteger(0)
    /**
     * Timeouts, the write watchdog and reconnects all run on the main looper through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentDevice: BluetoothDevice? = null
    /**
     * True only between onConnectionFullyReady and the next failConnect, disconnect or destroy;
     * the query methods send nothing while it is false.
     */
    @Volatile private var connected = false

    /**
     * Zero whenever no usable MTU has been accepted: before negotiation, after a rejected one, and
     * after releaseGatt.
     */
    @Volatile private var negotiatedMtu = 0

    /**
     * With negotiatedMtu at 0 this yields 14 (23 - 9). An MTU of 185 gives 176, and an MTU of 517
     * gives 508, which is capped to 238.
     */
    fun negotiatedPayloadSize(): Int = payloadSizeForMtu(negotiatedMtu)

    /**
     * writeQueue, inFlight and writeRejectCount are touched only while holding writeLock; inFlight
     * counts writes the stack accepted whose write callback has not yet arrived.
     */
    private val writeQueue: ArrayDeque<ByteArray> = ArrayDeque()
    private val writeLock = Any()
    private var inFlight = 0
    private var writeRejectCount = 0L

    /**
     * The watchdog gets the timeout, functions that post and remove tasks on the main handler, and
     * the expiry action. processWriteQueue arms it when the first write goes in flight, and the
     * write callback disarms it when the count returns to zero.
     */
    private val writeWatchdog = WriteWatchdog(
        WRITE_TIMEOUT_MS,
        { task, delayMs -> handler.postDelayed(task, delayMs) },
        { task -> handler.removeCallbacks(task) },
        { onWriteTimedOut() }
    )
    /**
     * These hold the running average of the gap between write callbacks, logged every 500
     * callbacks.
     */
    private var lastWriteCbMs = 0L
    private var writeCbSumMs = 0L
    private var writeCbCount = 0L
    /**
     * Throughput window start, bytes in the current window and total bytes; clearWriteQueue resets
     * them.
     */
    private var tpWindowStartMs = 0L
    private var tpWindowBytes = 0L
    private var tpTotalBytes = 0L

    /**
     * Set by disconnect and destroy and cleared by connect; while true, a link drop neither
     * schedules a reconnect nor counts as a peer rejection.
     */
    private var isUserDisconnect = false
    @Volatile private var bondingInProgress = false
    /**
     * Once set, scheduleReconnect does nothing until the next connect() clears it.
     */
    @Volatile private var rejectedPairing = false
    /**
     * Bond state captured when connect() starts; the rejection checks only apply to a device that
     * was bonded before this attempt.
     */
    @Volatile private var bondedAtConnect = false
    /**
     * Stamped on every successful link-up and reset to 0 by connect(); while it is 0 the
     * disconnect handler passes -1 as elapsed time, which never falls in the rejection window.
     */
    @Volatile private var linkConnectedAtMs = 0L
    private var connectTimeoutRunnable: Runnable? = null
    /**
     * The pending connect() caller; together with connectContinuationResumed it makes sure the
     * caller is resumed once.
     */
    private var connectContinuation: Continuation<Boolean>? = null
    @Volatile private var connectContinuationResumed = false

    /**
     * Keyed by the uppercased address so startBonding finds the entry whatever case the stack
     * reports.
     */
    private val lastScanPairingMode = ConcurrentHashMap<String, Boolean>()

    /**
     * Serialises the read-modify-write of the scan list between scan callbacks.
     */
    private val scanLock = Any()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val bleDevice = result.device
            val deviceName = bleDevice.name
            val deviceAddress = bleDevice.address
            val rssi = result.rssi
            val advLen = result.scanRecord?.bytes?.size ?: 0
            // Computed only for the debug line, and logged for every advertisement before the name
            // filter; the failure default keeps logging from throwing.
            val pairing = runCatching { pairingModeOf(result) }.getOrDefault(false)
            Log.d(TAG, "scan $deviceAddress name=$deviceName rssi=$rssi advLen=$advLen pairing=$pairing")
            // Only devices whose name has the product prefix are kept; the rest of the name
            // becomes the serial.
            if (deviceName == null || !deviceName.startsWith("CUSO4_")) return

            val serial = deviceName.removePrefix("CUSO4_")
            val isPairing = pairingModeOf(result)
            // Updated on every advertisement, so the pairing flag startBonding reads is the most
            // recent one seen for that address.
            lastScanPairingMode[deviceAddress.uppercase()] = isPairing
            val device = DeviceInfo(
                device = bleDevice,
                name = deviceName,
                serial = serial,
                rssi = rssi,
                pairingMode = isPairing
            )
            // The name is persisted so advertisedNameOf can still find it after the scan list is
            // cleared or the app restarts.
            namePrefs.edit().putString(deviceAddress, deviceName).apply()
            val updatedList: List<DeviceInfo>
            // A known address replaces its entry, which keeps one row per device and refreshes
            // RSSI and pairing mode; new devices are appended.
            synchronized(scanLock) {
                val currentList = _scannedDevices.value?.toMutableList() ?: mutableListOf()
                val existingIndex = currentList.indexOfFirst { it.device.address == bleDevice.address }
                if (existingIndex >= 0) currentList[existingIndex] = device else currentList.add(device)
                updatedList = currentList
            }
            // postValue is used because scan results arrive off the main thread.
            _scannedDevices.postValue(updatedList)
        }

        override fun onScanFailed(errorCode: Int) {
            log("扫描失败，错误码: $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // A successful link either goes straight to service discovery or to bonding first; a
        // disconnect decides between peer rejection, an interrupted bond and a plain drop before
        // any reconnect.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        linkConnectedAtMs = SystemClock.elapsedRealtime()
                        // Repeated connected reports are ignored once the link is ready, bonding
                        // has started or discovery was requested, so createBond and
                        // discoverServices start once per attempt.
                        if (connected || bondingInProgress || serviceDiscoveryRequested) return
                        if (isBonded(gatt.device)) {
                            log("GATT 已连接（已绑定），正在发现服务...")
                            serviceDiscoveryRequested = true
                            gatt.discoverServices()
                        } else {
                            // For an unbonded device, discovery is deferred until onBonded.
                            startBonding(gatt)
                        }
                    } else {
                        // A failed link-up only schedules a retry; the connect timeout still
                        // bounds the current attempt.
                        log("连接失败，状态码: $status")
                        scheduleReconnect()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    log("设备已断开连接")
                    // Example: a device bonded at connect time drops with a listed status 1200 ms
                    // after link-up, before becoming ready, so the attempt counts as a peer
                    // rejection and no reconnect follows.
                    if (!isUserDisconnect && !connected && looksRejectedByPeer(
                            status, bondedAtConnect,
                            if (linkConnectedAtMs > 0L) SystemClock.elapsedRealtime() - linkConnectedAtMs else -1L,
                        )
                    ) {
                        rejectedPairing = true
                        log("已绑定设备在 3000ms 内被对端断开（疑似已被其他手机绑定，status=$status）")
                        failConnect(
                            "被对端拒绝",
                            ConnectFailure.DEVICE_REJECTED_PAIRING
                            )
                    } else if (bondingInProgress)
                        failConnect("绑定中断", ConnectFailure.BOND_FAILED)
                    else failConnect("")
                    // Runs after failConnect, so the rejectedPairing flag set just above already
                    // blocks the retry.
                    if (!isUserDisconnect && !rejectedPairing)
                        scheduleReconnect()
                }
            }
        }

        // On success, both characteristics are stored and MTU negotiation starts; notifications
        // are enabled only after onMtuChanged accepts the size.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("服务发现失败，状态: $status")
                failConnect("服务发现失败")
                return
            }

            val service = gatt.getService(BLEConstants.SERVICE_UUID)
            if (service == null) {
                log("未找到服务 UUID")
                failConnect("未找到服务")
                return
            }

            writeCharacteristic = service.getCharacteristic(BLEConstants.CHAR_WRITE_UUID)
            notifyCharacteristic = service.getCharacteristic(BLEConstants.CHAR_NOTIFY_UUID)

            if (writeCharacteristic == null || notifyCharacteristic == null) {
                log("未找到所需特征值")
                failConnect("未找到特征值")
                return
            }

            log("服务发现成功")
            // 517 is the largest ATT MTU that can be requested; the rest of setup continues in
            // onMtuChanged.
            gatt.requestMtu(BLEConstants.TARGET_MTU)
            // The PHY request runs alongside MTU negotiation, and its outcome is only logged in
            // onPhyUpdate.
            requestPreferredPhy(gatt)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            log("PHY 更新: tx=${phyName(txPhy)}, rx=${phyName(rxPhy)}, status=$status")
        }

        // Both a failed exchange and an MTU below 27 abort the attempt with distinct
        // ConnectFailure values; only an accepted MTU is stored.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = 0
                log("MTU 协商失败: status=$status（默认 MTU 23 发不出 22B 文件头，连接中止）")
                failConnect("MTU 协商失败", ConnectFailure.MTU_NEGOTIATION_FAILED)
                return
            }
            if (!isMtuUsable(mtu)) {
                negotiatedMtu = 0
                log("MTU 过小: $mtu < $MIN_USABLE_MTU（22B 文件头/0x33 应答至少需要 MTU 25），连接中止")
                failConnect("MTU 过小", ConnectFailure.MTU_TOO_SMALL)
                return
            }
            negotiatedMtu = mtu
            log("MTU 协商成功: $mtu (单片 payload ${negotiatedPayloadSize()}B)")

            val notify = notifyCharacteristic
            if (notify == null) {
                failConnect("通知特征值缺失")
                return
            }
            // Client Characteristic Configuration descriptor
            val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
            // Local notification routing is enabled before the descriptor write, so the peer's
            // notifications are delivered once it accepts the subscription.
            gatt.setCharacteristicNotification(notify, true)
            val descriptor = notify.getDescriptor(CCCD_UUID)
            // Without the configuration descriptor, the link is declared ready at once without
            // subscribing.
            if (descriptor == null) {
                onConnectionFullyReady()
                return
            }
            // API 33 and later take the value as an argument; older releases need it set on the
            // descriptor object first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the subscription on the notify characteristic completes setup; other descriptor
            // writes are ignored.
            if (descriptor.characteristic.uuid != BLEConstants.CHAR_NOTIFY_UUID) return
            if (status == BluetoothGatt.GATT_SUCCESS)
                onConnectionFullyReady()
            else {
                log("通知订阅失败，状态: $status")
                failConnect("通知订阅失败")
            }
        }

        // The connect timeout is cleared first so it cannot fire after success. connected is set
        // before the caller resumes, so isConnected() is already true when connect() returns.
        // onConnectedReady runs last.
        private fun onConnectionFullyReady() {
            clearConnectTimeout()
            connected = true
            bluetoothGatt?.let { requestHighPriorityConnection(it) }
            _connectionState.postValue(ConnectionState.Connected)
            _connectedDeviceName.postValue(currentDevice?.name)
            currentDevice?.let { dev -> advertisedNameOf(dev)?.let { lastConnectedName = it } }
            log("已连接到: ${currentDevice?.name}")
            resumeConnectContinuation(true)
            onConnectedReady?.invoke()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Notifications from any other characteristic are ignored.
            if (characteristic.uuid == BLEConstants.CHAR_NOTIFY_UUID)
                dispatchFrame(value)
        }

        // Each callback retires one in-flight write whatever its status. The watchdog is disarmed
        // when none remain, and the queue is refilled while writeLock is held; processWriteQueue
        // locks it again, which JVM monitors allow.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            noteWriteCallback()
            synchronized(writeLock) {
                if (inFlight > 0) inFlight--
                if (inFlight == 0) writeWatchdog.disarm()
                processWriteQueue(gatt)
            }
        }
    }

    fun isConnected(): Boolean = connected

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * The name comes from the current scan list, then the system device name, then the persisted
     * preferences; null if none has it.
     */
    private fun advertisedNameOf(device: BluetoothDevice): String? {
        val scanned = _scannedDevices.value?.find { it.device.address == device.address }
        if (scanned != null) return scanned.name
        device.name?.let { return it }
        return namePrefs.getString(device.address, null)
    }

    /**
     * These queries send only on a ready link; answers arrive asynchronously through dispatchFrame
     * and the matching LiveData.
     */
    fun queryStorageArea() {
        if (!connected) return
        lastStorageReply = null
        write(ProtocolHelper.makeQueryStorage())
        log("已查询设备存储容量")
    }

    fun querySignalBoost() {
        if (!connected) return
        write(ProtocolHelper.makeQuerySignalBoost())
        log("已查询信号增强状态")
    }

    fun queryStats() {
        if (!connected) return
        write(ProtocolHelper.makeQueryStats())
        log("已查询播放统计")
    }

    fun queryDeviceInfo() {
        if (!connected) return
        _deviceInfo.postValue(null)
        write(ProtocolHelper.makeQueryDeviceInfo())
        log("已查询设备 SN 与存储信息")
    }

    /**
     * Acceptance arrives later as a reset frame, which posts a timestamp to deviceResetAck.
     */
    fun requestDeviceReset() {
        if (!connected) { log("设备未连接, 复位指令未发送"); return }
        write(ProtocolHelper.makeDeviceReset())
        log("已请求设备复位 (等待设备确认)")
    }

    fun startScan() {
        val scanner = bluetoothLeScanner ?: run {
            log("BLE 扫描器不可用")
            return
        }

        if (!isBluetoothEnabled()) {
            log("蓝牙未开启")
            return
        }

        // Clears the visible list so each scan starts empty; lastScanPairingMode and the saved
        // names are kept.
        _scannedDevices.postValue(mutableListOf())

        // Stopping first makes a repeated call restart the scan instead of registering the same
        // callback twice; any error is ignored.
        try { scanner.stopScan(scanCallback) } catch (_: Throwable) {}

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        try {
            // An empty filter list reports every advertisement; the name filter is applied in the
            // callback.
            scanner.startScan(emptyList(), settings, scanCallback)
            log("开始扫描设备...")
        } catch (e: SecurityException) {
            log("扫描失败：缺少蓝牙权限")
        }
    }

    fun stopScan() {
        try {
            bluetoothLeScanner?.stopScan(scanCallback)
            log("停止扫描")
        } catch (e: SecurityException) {
            log("停止扫描失败：缺少权限")
        }
    }

    /**
     * Resets every per-attempt flag and releases any previous GATT before opening a new one. The
     * coroutine resumes when onConnectionFullyReady or failConnect calls
     * resumeConnectContinuation.
     */
    suspend fun connect(device: BluetoothDevice): Boolean = suspendCoroutine { cont ->
        isUserDisconnect = false
        lastConnectedMac = device.address
        reconnectAttempts.set(0)
        connected = false
        rejectedPairing = false
        bondingInProgress = false
        serviceDiscoveryRequested = false
        linkConnectedAtMs = 0L
        // Captured before bonding can change it; the rejection checks depend on this initial
        // value.
        bondedAtConnect = isBonded(device)
        _connectionState.postValue(ConnectionState.Connecting)
        val name = advertisedNameOf(device)
        lastConnectedName = name
        log("正在连接: ${name ?: device.address}")

        disconnectExisting()

        // Stored after disconnectExisting, so releasing the old GATT cannot resume this new
        // caller.
        connectContinuation = cont
        connectContinuationResumed = false

        try {
            // autoConnect is false, so the stack makes a direct connection attempt and
            // armConnectTimeout bounds the wait.
            bluetoothGatt = device.connectGatt(context, false, gattCallback)
            currentDevice = device

            armConnectTimeout()

        } catch (e: Exception) {
            log("连接失败：${e.message}")
            failConnect("连接失败")
        }
    }

    /**
     * A SecurityException reads as not bonded, which sends the connection down the bonding path.
     */
    private fun isBonded(device: BluetoothDevice): Boolean =
        try {
            device.bondState == BluetoothDevice.BOND_BONDED
        } catch (_: SecurityException) {
            false
        }

    /**
     * The timeout fires only while not connected and still in the Connecting state, so it does
     * nothing after success or after another failure.
     */
    private fun armConnectTimeout() {
        clearConnectTimeout()
        connectTimeoutRunnable = Runnable {
            if (!connected && _connectionState.value == ConnectionState.Connecting) {
                log("连接超时")
                failConnect("连接超时", null)
            }
        }
        handler.postDelayed(connectTimeoutRunnable!!, CONNECT_TIMEOUT_MS)
    }

    private fun clearConnectTimeout() {
        connectTimeoutRunnable?.let { handler.removeCallbacks(it) }
        connectTimeoutRunnable = null
    }

    /**
     * Order matters: the state and typed failure are posted and the caller is resumed before the
     * GATT is released. Repeated calls resume the caller at most once because of
     * resumeConnectContinuation.
     */
    private fun failConnect(reason: String, failure: ConnectFailure? = null) {
        connected = false
        _connectionState.postValue(ConnectionState.Disconnected)
        if (failure != null) _connectFailure.postValue(failure)
        resumeConnectContinuation(false)
        releaseGatt()
        if (reason.isNotEmpty()) Log.d(TAG, "连接未就绪: $reason")
    }

    /**
     * Uses setValue, which LiveData allows only on the main thread.
     */
    fun consumeConnectFailure() {
        if (_connectFailure.value != null) _connectFailure.value = null
    }

    /**
     * Clears both timeouts and the bond receiver, and disconnects before closing. It also drops
     * the characteristics, MTU and any queued frames, so nothing from the old link leaks into the
     * next one. A connect() still waiting on the old link is resumed with false.
     */
    private fun releaseGatt() {
        resumeConnectContinuation(false)
        clearConnectTimeout()
        clearBondTimeout()
        unregisterBondStateReceiver()
        bondingInProgress = false
        serviceDiscoveryRequested = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        negotiatedMtu = 0
        clearWriteQueue()
    }

    /**
     * The watchdog is disarmed outside the lock. Throughput counters reset with the queue, but the
     * write-callback interval stats do not.
     */
    private fun clearWriteQueue() {
        writeWatchdog.disarm()
        synchronized(writeLock) {
            writeQueue.clear()
            inFlight = 0
            writeRejectCount = 0
            tpWindowStartMs = 0L
            tpWindowBytes = 0L
            tpTotalBytes = 0L
        }
    }

    /**
     * Set just before discoverServices is called; the connect handler checks it so discovery is
     * not requested twice.
     */
    @Volatile private var serviceDiscoveryRequested = false

    private var bondStateReceiver: BroadcastReceiver? = null

    /**
     * May refuse before bonding. It clears the connect timeout because bonding has its own 60 s
     * timeout, and registers the receiver before createBond so the bond result cannot be missed.
     */
    private fun startBonding(gatt: BluetoothGatt) {
        val device = currentDevice ?: gatt.device
        val pairingMode = lastScanPairingMode[device.address.uppercase()]
        if (shouldRefuseClaimedPairing(pairingMode, isBonded(device))) {
            log("设备已认领（广播标记=0）且本机无有效绑定，拒绝发起配对")
            failConnect("设备已被其他手机绑定", ConnectFailure.DEVICE_REJECTED_PAIRING)
            return
        }
        bondingInProgress = true
        clearConnectTimeout()

        registerBondStateReceiver()
        armBondTimeout()
        log("设备未绑定，发起绑定（Just Works）...")

        val ok = try {
            device.createBond()
        } catch (_: SecurityException) {
            log("发起绑定失败：缺少蓝牙权限")
            false
        } catch (e: Throwable) {
            log("发起绑定异常：${e.javaClass.simpleName}")
            false
        }
        // A false return means no bonding started and no broadcast will follow, so the attempt
        // fails at once.
        if (!ok) {
            log("发起绑定失败（createBond 返回 false）")
            failConnect("绑定失败", ConnectFailure.BOND_FAILED)
        }
    }

    private var bondTimeoutRunnable: Runnable? = null

    /**
     * Fails the attempt with BOND_FAILED if bonding is still running 60 s after it started.
     */
    private fun armBondTimeout() {
        clearBondTimeout()
        bondTimeoutRunnable = Runnable {
            if (bondingInProgress) {
                log("绑定超时（60s 内未完成）")
                failConnect("绑定超时", ConnectFailure.BOND_FAILED)
            }
        }
        handler.postDelayed(bondTimeoutRunnable!!, BLEConstants.PAIRING_BOND_TIMEOUT_MS)
    }

    private fun clearBondTimeout() {
        bondTimeoutRunnable?.let { handler.removeCallbacks(it) }
        bondTimeoutRunnable = null
    }

    /**
     * Does nothing if already registered. Broadcasts for other devices are ignored by address,
     * compared without regard to case.
     */
    private fun registerBondStateReceiver() {
        if (bondStateReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val changed = bondChangedDevice(intent) ?: return
                if (!changed.address.equals(currentDevice?.address, ignoreCase = true)) return
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED ->
                        onBonded()
                    // A bond removed during bonding counts as a bond failure. A bond removed from
                    // a device that was bonded at connect, and not by the user, counts as a peer
                    // rejection, which also blocks reconnects.
                    BluetoothDevice.BOND_NONE -> {
                        if (bondingInProgress) {
                            log("绑定失败（设备拒绝或取消，bond_state=BOND_NONE）")
                            failConnect("绑定失败", ConnectFailure.BOND_FAILED)
                        } else if (!isUserDisconnect && bondedAtConnect) {
                            log("旧绑定被系统移除（疑似设备已被其他手机绑定）")
                            rejectedPairing = true
                            failConnect(
                                "被对端拒绝",
                                ConnectFailure.DEVICE_REJECTED_PAIRING
                            )
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later get an explicit export flag as part of the registration.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            bondStateReceiver = receiver
        } catch (e: Throwable) {
            log("注册绑定状态接收器失败：${e.javaClass.simpleName}")
            failConnect("绑定状态不可观测", ConnectFailure.BOND_FAILED)
        }
    }

    /**
     * Uses the typed extra lookup on API 33 and later, and the deprecated untyped one before that.
     */
    private fun bondChangedDevice(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

    /**
     * The field is cleared before unregistering, so a second call does nothing; unregister errors
     * are ignored.
     */
    private fun unregisterBondStateReceiver() {
        bondStateReceiver?.let {
            bondStateReceiver = null
            try { context.unregisterReceiver(it) } catch (_: Throwable) {}
        }
    }


    /**
     * Ignored unless a bond is pending. The connect timeout is armed again to bound the discovery,
     * MTU and subscription stages that follow.
     */
    private fun onBonded() {
        if (!bondingInProgress) return
        val gatt = bluetoothGatt
        if (gatt == null) {
            log("绑定完成但 GATT 已释放，连接判失败")
            failConnect("绑定后连接已释放", ConnectFailure.BOND_FAILED)
            return
        }
        bondingInProgress = false
        clearBondTimeout()
        unregisterBondStateReceiver()
        log("绑定成功，正在发现服务...")
        armConnectTimeout()
        serviceDiscoveryRequested = true
        gatt.discoverServices()
    }


    /**
     * Frames that parseFrame rejects are dropped before any listener sees them; every accepted
     * frame reaches frameHandler after the command switch.
     */
    private fun dispatchFrame(data: ByteArray) {
        val parsed = ProtocolHelper.parseFrame(data)
        if (parsed == null) {
            log("丢弃畸形帧 (长度 ${data.size})")
            return
        }
        val (header, payload) = parsed
        when (header.cmd.toInt()) {
            CMD_REPORT_BATTERY -> {
                _batteryReply.postValue(data)
                // The raw frame is posted before parsing; parse errors are swallowed, so a
                // malformed payload only skips the ExtHostState update.
                try {
                    val b = ProtocolHelper.parseBatteryReply(payload)
                    ExtHostState.updateBattery(b.percentage, b.chargeStatus, b.temperature)
                } catch (_: Throwable) { }
            }
            CMD_REPORT_DEVICE_STATUS -> {
                _statusReply.postValue(data)
                try {
                    val s = ProtocolHelper.parseStatusReply(payload)
                    val f = ProtocolHelper.parseStatusFlags(payload)
                    // The host status is updated only when both the status parse and the flags
                    // parse succeed.
                    if (s != null && f != null) {
                        ExtHostState.updateStatus(f.paused, f.charging, f.lowBattery, s.status)
                    }
                } catch (_: Throwable) { }
            }
            CMD_REPORT_DEVICE_INFO -> {
                val info = ProtocolHelper.parseDeviceInfo(payload)
                _deviceInfo.postValue(info)
            }
            CMD_DEVICE_RESET_REPLY -> {
                log("设备已接受复位, 正在重启…")
                _deviceResetAck.postValue(System.currentTimeMillis())
            }
            CMD_REPORT_FW_VERSION -> _fwVersionReply.postValue(data)
            CMD_ERROR_REPORT -> _errorReport.postValue(data)
            CMD_NACK_REPORT -> _nackReport.postValue(data)
            CMD_REPORT_PLAYBACK_STATS -> _statsReply.postValue(ProtocolHelper.parseStatsReply(payload))
            CMD_REPORT_STORAGE -> handleStorageReply(payload)
            CMD_REPORT_SIGNAL_BOOST -> _signalBoostReply.postValue(ProtocolHelper.parseSignalBoostReply(payload))
            CMD_REPORT_EVENT -> handleEventReport(payload)
            CMD_REPORT_PAIRING -> handlePairingReply(payload)
        }
        // Also receives commands not handled above, together with the full raw frame.
        frameHandler?.onFrame(header.cmd, data)
    }

    /**
     * A reply that fails to parse goes to neither the LiveData nor a waiting caller.
     */
    private fun handlePairingReply(payload: ByteArray) {
        val reply = ProtocolHelper.parsePairingReply(payload)
        if (reply == null) {
            log("配对应答不合规 (payload=${payload.size}B, 期望 3B), 已忽略")
            return
        }
        log("配对应答: status=${reply.status}, pairing=${reply.pairing}, bond_count=${reply.bondCount}")
        _pairingReply.postValue(reply)
        pairingWaiter?.deliver(reply)
    }

    /**
     * Only one waiter exists at a time; a new sendPairingCommandAndAwaitReply call replaces any
     * earlier one.
     */
    @Volatile private var pairingWaiter: PairingWaiter? = null

    // One-shot hand-off of a pairing reply from the notify callback to a blocked caller.
    private class PairingWaiter {
        /**
         * Single-count latch: the first deliver releases await, and any later reply is ignored.
         */
        private val latch = CountDownLatch(1)
        @Volatile var reply: PairingReply? = null
            private set

        fun deliver(value: PairingReply) {
            if (latch.count <= 0) return
            reply = value
            latch.countDown()
        }

        /**
         * Returns the reply if one arrived, or null when the timeout passes first.
         */
        fun await(timeoutMs: Long): PairingReply? {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            return reply
        }
    }

    fun sendPairingCommand(sub: Byte): Boolean {
        if (!connected) {
            log("设备未就绪，配对命令未发送")
            return false
        }
        write(ProtocolHelper.makePairingCommand(sub))
        return true
    }

    /**
     * Blocks the calling thread for up to timeoutMs. The waiter is installed before sending so a
     * fast reply is not lost, and the finally block clears it only if no other call replaced it.
     */
    fun sendPairingCommandAndAwaitReply(sub: Byte, timeoutMs: Long): PairingReply? {
        if (!connected) return null
        val waiter = PairingWaiter()
        pairingWaiter = waiter
        return try {
            if (!sendPairingCommand(sub)) return null
            waiter.await(timeoutMs)
        } finally {
            if (pairingWaiter === waiter) pairingWaiter = null
        }
    }

    private fun handleEventReport(payload: ByteArray) {
        val event = ProtocolHelper.parseEvent(payload)
        if (event == null) {
            log("丢弃畸形事件帧 (payload=${payload.size}B)")
            return
        }
        _eventReport.postValue(event)
    }

    /**
     * MB figures use integer division and truncate; for example, 3,000,000 bytes logs as 2 MB.
     */
    private fun handleStorageReply(payload: ByteArray) {
        val reply = ProtocolHelper.parseStorageReply(payload)
        if (reply == null) {
            log("存储容量应答不合规 (payload=${payload.size}B, 期望 10B 且 tier_code 已定义), 已忽略")
            return
        }
        lastStorageReply = reply
        _storageReply.postValue(reply)
        val mb = reply.userAreaBytes / (1024 * 1024)
        val flashMb = reply.flashTotalBytes / (1024 * 1024)
        log("设备存储: 用户区 ${mb}MB, Flash ${flashMb}MB, 档位=${reply.tier.label}")
    }

    private fun requestHighPriorityConnection(gatt: BluetoothGatt) {
        // Requested only after setup completes; the result is logged and never affects the
        // connection.
        val ok = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        log(if (ok) "已请求高优先级连接参数（目标间隔 11.25ms）" else "请求高优先级连接参数失败")
    }

    private fun requestPreferredPhy(gatt: BluetoothGatt) {
        try {
            // Asks for 2M on both transmit and receive, with no coded-PHY option; exceptions are
            // logged and setup carries on.
            gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                0
            )
            log("已请求 LE 2M PHY（对端支持时生效）")
        } catch (e: Throwable) {
            log("请求 2M PHY 异常: ${e.javaClass.simpleName}")
        }
    }

    private fun phyName(phy: Int): String = when (phy) {
        BluetoothDevice.PHY_LE_1M -> "LE 1M"
        BluetoothDevice.PHY_LE_2M -> "LE 2M"
        BluetoothDevice.PHY_LE_CODED -> "LE Coded"
        else -> "unknown($phy)"
    }

    /**
     * Drops the frame when there is no GATT, but does not check connected. Frames written before
     * the characteristic is found stay queued and go out on a later write or write callback;
     * releaseGatt discards them.
     */
    fun write(data: ByteArray) {
        val gatt = bluetoothGatt
        if (gatt == null) {
            log("未连接设备，发送已丢弃")
            return
        }
        synchronized(writeLock) {
            writeQueue.addLast(data)
        }
        processWriteQueue(gatt)
    }

    /**
     * Skips the first callback, which has no predecessor. Example: 500 gaps totalling 3,750 ms log
     * an average of 7 ms, and then the sums restart.
     */
    private fun noteWriteCallback() {
        val now = SystemClock.elapsedRealtime()
        val prev = lastWriteCbMs
        lastWriteCbMs = now
        if (prev != 0L) {
            writeCbSumMs += now - prev
            writeCbCount++
            if (writeCbCount >= 500) {
                log("写回调: 平均间隔 ${writeCbSumMs / writeCbCount}ms（$writeCbCount 次）")
                writeCbSumMs = 0L
                writeCbCount = 0L
            }
        }
    }

    /**
     * Sends from the head of the queue until six writes are in flight or the queue is empty. A
     * refused frame goes back to the head, which keeps frame order, and the loop stops until the
     * next write or callback.
     */
    private fun processWriteQueue(gatt: BluetoothGatt) {
        synchronized(writeLock) {
            val characteristic = writeCharacteristic ?: return
            while (inFlight < MAX_IN_FLIGHT_WRITES) {
                val next = writeQueue.removeFirstOrNull() ?: break
                // The watchdog times only the period in which at least one write is
                // unacknowledged.
                if (inFlight == 0) writeWatchdog.arm()
                val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic, next, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS
                } else {
                    writeCharacteristicLegacy(gatt, characteristic, next)
                }
                if (accepted) {
                    inFlight++
                    noteSentLocked(next.size)
                } else {
                    // Stack refused the write: keep the frame and retry on the next write callback.
                    writeQueue.addFirst(next)
                    if (inFlight == 0) writeWatchdog.disarm()
                    writeRejectCount++
                    if (writeRejectCount <= 5 || writeRejectCount % 200 == 0L) {
                        log("写入被栈拒绝(在途=$inFlight, 连续=$writeRejectCount)，等回调后续投")
                    }
                    break
                }
            }
        }
    }

    /**
     * Caller must hold writeLock. Example: 61,440 bytes over 2,000 ms gives 61,440 × 1000 / (2,000
     * × 1024) = 30 KB/s, after which the window restarts.
     */
    private fun noteSentLocked(bytes: Int) {
        val now = SystemClock.elapsedRealtime()
        if (tpWindowStartMs == 0L) tpWindowStartMs = now
        tpWindowBytes += bytes
        tpTotalBytes += bytes
        val elapsed = now - tpWindowStartMs
        if (elapsed >= THROUGHPUT_LOG_WINDOW_MS) {
            val kbps = (tpWindowBytes * 1000L) / (elapsed * 1024L)
            log("BLE 写吞吐: ${kbps} KB/s（窗口 ${tpWindowBytes}B/${elapsed}ms, 在途=$inFlight, 累计 ${tpTotalBytes / 1024}KB）")
            tpWindowStartMs = now
            tpWindowBytes = 0L
        }
    }

    /**
     * Does nothing if no write is in flight. Otherwise it resets the count to zero and drops every
     * queued frame, then calls onWriteTimeout outside the lock.
     */
    private fun onWriteTimedOut() {
        val dropped = synchronized(writeLock) {
            if (inFlight == 0) return
            inFlight = 0
            val n = writeQueue.size
            writeQueue.clear()
            n
        }
        log("写超时: ${WRITE_TIMEOUT_MS}ms 内未收到 GATT 写回调，已丢弃 $dropped 个待发帧")
        onWriteTimeout?.invoke()
    }

    @Suppress("DEPRECATION")
    private fun writeCharacteristicLegacy(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return gatt.writeCharacteristic(characteristic)
    }

    /**
     * Called on the main thread after a write timeout has dropped the queue.
     */
    var onWriteTimeout: (() -> Unit)? = null

    /**
     * isUserDisconnect is set before the GATT is released, so the resulting disconnect neither
     * reconnects nor counts as a rejection; a pending reconnect is also cancelled.
     */
    fun disconnect() {
        isUserDisconnect = true
        connected = false
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
        releaseGatt()
        _connectionState.postValue(ConnectionState.Disconnected)
        log("已断开连接")
    }

    private fun disconnectExisting() {
        releaseGatt()
    }

    private var reconnectRunnable: Runnable? = null

    /**
     * Up to 10 retries, each 2 s after scheduling. A newer request cancels one still pending
     * through the token, and rejection or a user disconnect suppresses retries.
     */
    private fun scheduleReconnect() {
        if (rejectedPairing || reconnectAttempts.get() >= BLEConstants.RECONNECT_MAX_ATTEMPTS || isUserDisconnect) return
        handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        val attempt = reconnectAttempts.incrementAndGet()
        log("尝试重连 (${attempt}/${BLEConstants.RECONNECT_MAX_ATTEMPTS})...")

        // Each retry rebuilds the device from lastConnectedMac, opens a new GATT and arms the
        // connect timeout; the counter is not reset on success.
        reconnectRunnable = Runnable {
            val mac = lastConnectedMac ?: return@Runnable
            try {
                val device = bluetoothAdapter?.getRemoteDevice(mac) ?: return@Runnable
                _connectionState.postValue(ConnectionState.Connecting)
                bluetoothGatt?.close()
                bluetoothGatt = device.connectGatt(context, false, gattCallback)
                armConnectTimeout()
            } catch (_: SecurityException) {
                log("重连失败：缺少权限")
            }
        }
        handler.postAtTime(reconnectRunnable!!, RECONNECT_TOKEN, SystemClock.uptimeMillis() + BLEConstants.RECONNECT_DELAY_MS)
    }

    /**
     * Returns null instead of throwing when the address string is not a valid Bluetooth address.
     */
    fun getRemoteDevice(address: String): BluetoothDevice? =
        try { bluetoothAdapter?.getRemoteDevice(address) } catch (_: IllegalArgumentException) { null }

    // Completes the pending connect() exactly once.
    private fun resumeConnectContinuation(result: Boolean) {
        // Locks on this client; the flag makes the timeout, failure and success paths race
        // harmlessly, since only the first resumes.
        synchronized(this) {
            if (!connectContinuationResumed) {
                connectContinuationResumed = true
                connectContinuation?.resume(result)
                connectContinuation = null
            }
        }
    }

    // Pairing mode is signalled either in the service data or in the raw advertisement bytes.
    private fun pairingModeOf(result: ScanResult): Boolean =
        try {
            val serviceData = result.scanRecord?.getServiceData(ParcelUuid(BLEConstants.SERVICE_UUID))
            PairingAdv.isPairingPayload(serviceData) || PairingAdv.isPairingMode(result.scanRecord?.bytes)
        } catch (_: Throwable) {
            false
        }

    /**
     * Every message goes to logcat and the LiveData; because postValue keeps only the latest
     * pending value, observers may miss messages posted in quick succession.
     */
    fun log(msg: String) {
        Log.d(TAG, msg)
        _logMessages.postValue(msg)
    }

    /**
     * serial is the advertised name without its prefix; pairingMode is the value read from the
     * advertisement that produced this entry.
     */
    data class DeviceInfo(
        val device: BluetoothDevice,
        val name: String,
        val serial: String,
        val rssi: Int,
        val pairingMode: Boolean = false
    )

    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
    }

    /**
     * Posted through connectFailure only for these typed causes; timeouts and generic failures
     * carry none.
     */
    enum class ConnectFailure {
        MTU_NEGOTIATION_FAILED,
        MTU_TOO_SMALL,
        BOND_FAILED,
        DEVICE_REJECTED_PAIRING
    }

    /**
     * Invoked from the GATT callback thread after Connected has been posted and connect() resumed.
     */
    var onConnectedReady: (() -> Unit)? = null

    /**
     * Receives the command byte and the whole raw frame for every frame that parses, whether or
     * not dispatchFrame handled it.
     */
    fun interface FrameHandler {
        fun onFrame(cmd: Byte, data: ByteArray)
    }
    var frameHandler: FrameHandler? = null

    /**
     * Unlike disconnect, this also stops scanning and removes every pending handler task,
     * including timeouts, the watchdog and reconnects.
     */
    fun destroy() {
        isUserDisconnect = true
        connected = false
        stopScan()
        releaseGatt()
        handler.removeCallbacksAndMessages(null)
        _connectionState.postValue(ConnectionState.Disconnected)
    }

    /**
     * Holds the time the reset acknowledgement arrived, so repeated acknowledgements are distinct
     * values.
     */
    private val _deviceResetAck = MutableLiveData<Long>()
    val deviceResetAck: LiveData<Long> = _deviceResetAck
}

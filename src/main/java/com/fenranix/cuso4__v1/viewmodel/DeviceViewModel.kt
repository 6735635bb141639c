/*
 * Backs the device page: it exposes the BLE client's scan and connection LiveData, keeps a
 * persisted paired-glasses registry, and re-runs SN verification whenever device info, a storage
 * reply or the connection state changes. Verification runs in viewModelScope. A generation counter
 * drops stale results, and one online answer is cached per produce/pid pair. Each source change
 * rebuilds the display rows and pushes a summary to GlassesDeviceFacts. Observers are registered
 * on app-level LiveData in init and must be removed in onCleared.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.ble.PairedDeleteResult
import com.fenranix.cuso4__v1.ble.PairedDevice
import com.fenranix.cuso4__v1.ble.PairedDeviceRegistry
import com.fenranix.cuso4__v1.ble.PairedDeviceRepository
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.glasses.GlassesDeviceFacts
import com.fenranix.cuso4__v1.glasses.GlassesDeviceSummary
import com.fenranix.cuso4__v1.glasses.GlassesPairedDevice
import com.fenranix.cuso4__v1.ui.device.DeviceStates
import com.fenranix.cuso4__v1.ui.device.PairedDeviceRow
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.DeviceVerifier
import com.fenranix.cuso4__v1.util.WarrantyApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds per-page state only; the BLE link, arbiter and persistence belong to the application
 * object.
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Construction throws ClassCastException unless the process Application is CUSO4Application.
     */
    private val app = application as CUSO4Application

    // 直通 BLE 客户端的连接/扫描状态
    val bleClient = app.bleClient

    /**
     * These are the client's own LiveData instances, passed through without wrapping or copying.
     */
    val scannedDevices = bleClient.scannedDevices
    val connectionState = bleClient.connectionState
    val connectedDeviceName = bleClient.connectedDeviceName
    val logMessages = bleClient.logMessages

    /** 最近一次连接失败事件 */
    val connectFailure = bleClient.connectFailure
    fun consumeConnectFailure() = bleClient.consumeConnectFailure()

    /** 连接请求经注册表交给仲裁器裁决 */
    fun requestConnect(mac: String) = registry.requestConnect(mac)

    /**
     * The registry is built below with its disconnect routed to the connection arbiter, as connect
     * is.
     */
    fun requestDisconnect() = registry.requestDisconnect()

    private val _verifyResult = MutableLiveData<DeviceVerifier.VerifyResult?>(null)
    val verifyResult: LiveData<DeviceVerifier.VerifyResult?> = _verifyResult

    /**
     * Set from bleClient.lastConnectedMac on Connected and cleared on any other state; it keys the
     * "connected" row state.
     */
    private val _connectedMac = MutableLiveData<String?>(null)
    val connectedMac: LiveData<String?> = _connectedMac

    // ---- 已配对眼镜 ----

    private val _pairedDevices = MutableLiveData<List<PairedDevice>>(emptyList())
    val pairedDevices: LiveData<List<PairedDevice>> = _pairedDevices

    // 本 APP 建组管理的 SN 集合（供行展示层算「组内」态）
    private val _groupManagedSns = MutableLiveData<Set<Long>>(emptySet())

    // 远端流程执行中占用的眼镜 MAC（仲裁 REMOTE_EXECUTING 时为该机，否则 null；供行展示层使用）
    private val _remoteExecutingMac = MutableLiveData<String?>(null)

    /** 行展示层：配对记录 + 当前 BLE 链路/广告 + 组内/远端占用 → UI 状态；纯映射，不写数据层 */
    private val _pairedRows = MediatorLiveData<List<PairedDeviceRow>>()
    val pairedRows: LiveData<List<PairedDeviceRow>> = _pairedRows

    // 注册表委托到仓储接口（经 preferenceHelper 持久化）
    private val registry: PairedDeviceRegistry = PairedDeviceRegistry(
        repository = object : PairedDeviceRepository {
            // Both calls go synchronously through preferenceHelper, so registry reads and writes
            // are storage calls.
            override fun load(): List<PairedDevice> = app.preferenceHelper.loadPairedDevices()
            override fun save(records: List<PairedDevice>) = app.preferenceHelper.savePairedDevices(records)
        },
        // 连接与断连请求都走平台仲裁器
        connect = { mac -> app.connectionArbiter.requestUserConnect(mac) },
        disconnect = { app.connectionArbiter.requestDisconnect() },
        firmwarePairing = app.firmwarePairing,
    )

    // ---- 校验结果事件通道 ----

    /**
     * 一次性校验提示事件。`token` 保证相同等级再次出现也会重新派发给观察者。
     */
    data class VerifyNotice(val type: Type, val messageRes: Int, val token: Long) {
        // Listed from most to least severe; notifyVerify picks MISMATCH before OFFLINE.
        enum class Type { PASS, MISMATCH, OFFLINE }
    }

    /**
     * Never reset to null; observers tell repeats apart by the token.
     */
    private val _verifyNotice = MutableLiveData<VerifyNotice?>(null)
    val verifyNotice: LiveData<VerifyNotice?> = _verifyNotice

    // 缓存最近一次校验结果，供 refreshVerifyState 重新派发
    private var lastResult: DeviceVerifier.VerifyResult? = null
    private var noticeToken = 0L
    /**
     * The last notice type sent for the current connection, used to suppress repeats; every
     * connection-state value resets it.
     */
    private var notifiedType: VerifyNotice.Type? = null

    // 最新异步校验的代次；设备信息/连接状态刷新会并发触发校验，旧结果必须丢弃，
    // 否则慢响应的过期结果回填会覆盖当前连接的结论。
    private var verifyGeneration = 0L

    // 联网结论缓存：键为 produce/pid。连接状态/设备信息的刷新会多次重跑校验，
    // 同一组参数的联网请求只发一次；失败结果也缓存，避免离线时每次都重试一遍
    private var onlineCacheKey: String? = null
    /**
     * Failed results are cached too, so an offline pid is not retried until the key changes or the
     * link drops.
     */
    private var onlineCache: WarrantyApi.Result? = null

    /**
     * 订阅 DeviceInfo / StorageReply LiveData，并在连接状态变化时重新校验。
     * 结果缓存在 [verifyResult]，提示经 [verifyNotice] 事件通道派发。
     */
    // 注册到 app 级 LiveData，ViewModel 销毁时必须移除以免泄漏
    private var deviceInfoObserver: Observer<ProtocolHelper.DeviceInfo?>? = null

    /**
     * Any storage reply, null included, re-runs verification so the FS_STAT capacity takes effect.
     */
    private val storageObserver = Observer<ProtocolHelper.StorageReply?> { loadAndVerify() }
    /**
     * Arbiter state changes only affect row display, through _remoteExecutingMac.
     */
    private val arbiterObserver = Observer<ConnectionArbiter.State> { refreshRemoteOccupancy() }

    // 观察 connectionState：连接建立时登记设备并触发校验；
    // 断线时立即清空缓存的校验结果，避免 UI 长时间显示上一片眼镜的状态
    private val connectionObserver = Observer<BLEClient.ConnectionState> { state ->
        // 换了一支眼镜：重置提示状态，否则新设备的首个提示会被旧设备的残留状态吞掉
        notifiedType = null
        if (state is BLEClient.ConnectionState.Connected) {
            // When no MAC is known, nothing is registered, but verification still runs.
            val lastMac = bleClient.lastConnectedMac
            _connectedMac.value = lastMac
            // 把当前连上的眼镜登记入册（名称用连接名，缺失时用扫描名；SN 在 loadAndVerify 拿到后回填）
            lastMac?.let { mac ->
                val name = bleClient.lastConnectedName
                    ?: bleClient.scannedDevices.value
                        ?.firstOrNull { it.device.address.equals(mac, ignoreCase = true) }
                        ?.name
                // Registers the MAC with its name before the SN is known; loadAndVerify fills in
                // the SN once resolved.
                registry.onConnected(mac, name)
                _pairedDevices.value = registry.all()
            }
            refreshRemoteOccupancy()
            loadAndVerify()
        } else {
            _connectedMac.value = null
            // Clearing lastResult makes refreshVerifyState a no-op until the next connection is
            // verified.
            lastResult = null
            _verifyResult.value = null
            verifyGeneration++ // 未决的异步校验作废，免得断线后又被回填
            onlineCacheKey = null
            // Drops the online cache so the next glasses get their own server query, even with the
            // same produce/pid.
            onlineCache = null
            refreshRemoteOccupancy()
        }
    }

    init {
        _pairedDevices.value = registry.all()
        // observeForever dispatches any existing value at once, so this can already start a
        // verification during init.
        bleClient.deviceInfo.observeForever(
            Observer<ProtocolHelper.DeviceInfo?> { loadAndVerify() }.also { deviceInfoObserver = it }
        )
        bleClient.storageReply.observeForever(storageObserver)
        // Registered before the row sources are added, so a Connected value already present runs
        // this observer while _pairedRows has no sources yet.
        bleClient.connectionState.observeForever(connectionObserver)
        app.connectionArbiter.observe().observeForever(arbiterObserver)
        // addSource only listens while _pairedRows has active observers, so rows stay stale while
        // no page observes them.
        _pairedRows.addSource(_pairedDevices) { recomputePairedRows() }
        _pairedRows.addSource(bleClient.scannedDevices) { recomputePairedRows() }
        _pairedRows.addSource(_connectedMac) { recomputePairedRows() }
        _pairedRows.addSource(_groupManagedSns) { recomputePairedRows() }
        _pairedRows.addSource(_remoteExecutingMac) { recomputePairedRows() }
        // Gives _pairedRows a value at construction, before any observer attaches.
        recomputePairedRows()
    }

    /** 运行时权限（BLUETOOTH_SCAN / BLUETOOTH_CONNECT）是否均已授予 */
    val hasBluetoothPermissions: Boolean
        get() {
            val ctx = getApplication<Application>()
            fun granted(p: String) =
                ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
            return granted(Manifest.permission.BLUETOOTH_SCAN) &&
                granted(Manifest.permission.BLUETOOTH_CONNECT)
        }

    /** 开始扫描——无运行时权限时直接静默返回（守卫在此，页面可无条件调用） */
    fun startScan() {
        // With either permission missing, no scan starts and nothing is reported.
        if (hasBluetoothPermissions) bleClient.startScan()
    }

    fun stopScan() {
        bleClient.stopScan()
    }

    /** 从注册表删除配对记录；结果由 [deleteNotice] 送页面弹窗 */
    fun deletePairedDevice(record: PairedDevice) {
        // Read on the calling thread before switching to IO, so the registry judges the delete
        // against the MAC connected at click time.
        val current = _connectedMac.value
        // 注册表删除在 IO 线程执行，列表刷新与结果经 postValue 回主线程
        viewModelScope.launch(Dispatchers.IO) {
            val r = registry.delete(record.mac, current)
            // The list is reloaded only when the registry accepts; a refused delete still posts
            // its result.
            if (r.accepted) _pairedDevices.postValue(registry.all())
            _deleteNotice.postValue(r)
        }
    }

    private val _deleteNotice = MutableLiveData<PairedDeleteResult?>()

    /** 删除配对的结果事件（页面观察后弹窗，消费即清） */
    val deleteNotice: LiveData<PairedDeleteResult?> = _deleteNotice

    fun consumeDeleteNotice() {
        // Skips the write when already empty, which avoids an extra dispatch to observers.
        if (_deleteNotice.value != null) _deleteNotice.value = null
    }

    /** 设置本 APP 建组管理的 SN 集合（值不变时不派发） */
    fun setGroupManagedSns(sns: Set<Long>) {
        // Set equality, so the same SNs in a new set instance trigger no recompute.
        if (_groupManagedSns.value != sns) _groupManagedSns.value = sns
    }

    /** 判定某扫描到的设备是否处于配对模式 */
    fun isPairingModeDevice(info: BLEClient.DeviceInfo): Boolean = info.pairingMode

    /**
     * 拼装 SN 校验所需的输入材料（DeviceInfo + 连接时缓存的广播名 + FS_STAT 容量）校验并缓存结果。
     * 校验含联网请求，在 viewModelScope 上异步执行，结果经 postValue 回填。
     * 由 deviceInfo / storageReply 更新及连接建立时调用。
     */
    fun loadAndVerify() {
        val info = bleClient.deviceInfo.value
        val advertisedName = bleClient.lastConnectedName
        // Before any storage reply arrives, the verifier gets 0 for capacity.
        val flashTotal = bleClient.lastStorageReply?.flashTotalBytes ?: 0L
        // Inputs are captured before the launch, so the result matches the state at the time of
        // the trigger.
        val connectedMac = bleClient.lastConnectedMac
        // For example, a deviceInfo update takes gen 5 and a storage reply then takes gen 6; if
        // gen 5 finishes last, it sees 5 != 6 and is dropped.
        val gen = ++verifyGeneration
        viewModelScope.launch {
            val result = DeviceVerifier.verify(info, advertisedName, flashTotal) { produce, pid ->
                val key = "$produce/$pid"
                val cached = onlineCache
                if (key == onlineCacheKey && cached != null) {
                    cached
                } else {
                    WarrantyApi.verify(app.serverClient, produce, pid).also {
                        onlineCacheKey = key
                        onlineCache = it
                    }
                }
            }
            if (gen != verifyGeneration) return@launch // 更新的校验已启动，丢弃旧结果
            lastResult = result
            _verifyResult.postValue(result)
            // 校验出有效 SN 且发起校验时有连接 MAC：登记入册（mac+SN）；SN 为 0 不写入
            if (result.displaySn > 0 && !connectedMac.isNullOrBlank()) {
                registry.onSnResolved(connectedMac, result.displaySn)
                _pairedDevices.postValue(registry.all())
            }
            // 尚未收到设备信息（0x33）时的未通过结论不提示，只记日志
            if (info == null && !result.passed) {
                bleClient.log("SN 校验: 等待 0x33（暂不提示）")
                return@launch
            }
            notifyVerify(result)
        }
    }

    /** 重新派发最近一次缓存的校验结果 */
    fun refreshVerifyState() {
        // Posts the same object again so observers re-render without a new verification.
        lastResult?.let { _verifyResult.postValue(it) }
    }

    private fun notifyVerify(result: DeviceVerifier.VerifyResult) {
        // For example, passed=true with online FAILED gives OFFLINE, while passed=false gives
        // MISMATCH whatever the online state.
        val type = when {
            !result.passed -> VerifyNotice.Type.MISMATCH
            result.online == DeviceVerifier.OnlineState.FAILED -> VerifyNotice.Type.OFFLINE
            else -> VerifyNotice.Type.PASS
        }
        // 校验原因写进通信日志
        bleClient.log("SN 校验: ${result.reason ?: "通过"}")
        // 通过不提示；同一等级只提示一次，token 递增保证每次派发都能被观察者感知
        if (type == VerifyNotice.Type.PASS || type == notifiedType) return
        notifiedType = type
        val messageRes = when (type) {
            // Developer mode only changes the string shown for a mismatch.
            VerifyNotice.Type.MISMATCH -> if (DeveloperMode.isEnabled())
                R.string.verify_attention else R.string.device_info_unverified
            else -> R.string.verify_offline
        }
        // Increasing the token makes two notices of the same type and message unequal, so each one
        // reaches observers.
        noticeToken++
        _verifyNotice.postValue(VerifyNotice(type, messageRes, noticeToken))
    }

    /** 把「注册表 + BLE 视图」拼成行展示行（纯映射，展示层持有；关联键为去空白的大写 MAC） */
    private fun recomputePairedRows() {
        // Keys are trimmed and uppercased, so " aa:bb " and "AA:BB" match.
        val scanned = bleClient.scannedDevices.value.orEmpty()
        val scannedKeys = scanned.mapTo(HashSet()) { it.device.address.trim().uppercase() }
        val connectedKey = _connectedMac.value?.trim()?.uppercase()
        val managed = _groupManagedSns.value.orEmpty()
        val remoteKey = _remoteExecutingMac.value?.trim()?.uppercase()
        // One row per registry record, in registry order; scanned devices that have no record get
        // no row.
        val rows = _pairedDevices.value.orEmpty().map { record ->
            val key = record.mac.trim().uppercase()
            PairedDeviceRow(
                record = record,
                state = DeviceStates.resolve(
                    discovered = key in scannedKeys,
                    connected = connectedKey == key,
                    groupManaged = record.sn > 0 && record.sn in managed,
                    remoteExecuting = remoteKey == key,
                ),
            )
        }
        // Set with setValue, so this must run on the main thread, as the mediator sources and init
        // do.
        _pairedRows.value = rows
        // 同步 Glasses 事实表
        // 已连眼镜显示名：优先已配对记录的名称，否则连接名
        val connectedName = connectedKey?.let { k ->
            _pairedDevices.value.orEmpty().firstOrNull { it.normalizedMac() == k }?.name
        } ?: bleClient.lastConnectedName ?: bleClient.connectedDeviceName.value
        // Replaced in full on every recompute; row indices are 1-based.
        GlassesDeviceFacts.update(GlassesDeviceSummary(
            total = rows.size,
            currentName = connectedName,
            currentMac = _connectedMac.value,
            connected = connectedKey != null,
            rows = rows.mapIndexed { i, r ->
                GlassesPairedDevice(
                    index = i + 1, mac = r.record.mac, name = r.record.name,
                    sn = r.record.sn, state = r.state,
                    connected = r.record.normalizedMac() == connectedKey,
                )
            },
        ))
    }

    /** 刷新远端占用 MAC：仲裁器处于 REMOTE_EXECUTING 时为当前 MAC，否则 null */
    private fun refreshRemoteOccupancy() {
        val remote = app.connectionArbiter.currentState() ==
            ConnectionArbiter.State.REMOTE_EXECUTING
        // The MAC comes from the arbiter, not the BLE client, because in the remote state the
        // arbiter holds the occupying device.
        _remoteExecutingMac.value = if (remote) app.connectionArbiter.currentMac() else null
    }

    override fun onCleared() {
        super.onCleared()
        // 注册到 app 级 LiveData 的观察者必须移除，否则本 VM 会被持有而泄漏
        deviceInfoObserver?.let { bleClient.deviceInfo.removeObserver(it) }
        bleClient.storageReply.removeObserver(storageObserver)
        bleClient.connectionState.removeObserver(connectionObserver)
        app.connectionArbiter.observe().removeObserver(arbiterObserver)
        deviceInfoObserver = null
        // ViewModel 销毁时停止扫描并经仲裁器断开连接
        bleClient.stopScan()
        // Leaving the owning page therefore drops the BLE link through the arbiter.
        app.connectionArbiter.requestDisconnect()
    }
}

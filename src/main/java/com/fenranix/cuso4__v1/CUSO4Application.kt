/*
 * Builds the app's shared services when the process starts and wires them together: the BLE
 * client, file transfer, connection arbiter, the server client with token vault, session guard and
 * handshake gate, and the device gateway. BLE connection state, write timeouts and transfer
 * sessions are all forwarded to the arbiter. Once a link is ready, the device is queried and the
 * reported tier is polled, so the generation tier switches at most once per device. A bounded
 * in-memory log ring collects server, BLE and crash lines for the feedback screen. Cache sweeps
 * delete files under cacheDir except tracked, queued or newest-preview paths.
 */
package com.fenranix.cuso4__v1

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.BleFirmwarePairingPort
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.FirmwarePairingPort
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.extension.ExtManager
import com.fenranix.cuso4__v1.glasses.GlassesLatestCuTracker
import com.fenranix.cuso4__v1.glasses.GlassesQueuePort
import com.fenranix.cuso4__v1.glasses.GlassesSessionController
import com.fenranix.cuso4__v1.net.HandshakeGate
import com.fenranix.cuso4__v1.net.HandshakeOutcome
import com.fenranix.cuso4__v1.net.KeystoreAeadBox
import com.fenranix.cuso4__v1.net.PrefsHandshakeStore
import com.fenranix.cuso4__v1.net.PrefsTokenKv
import com.fenranix.cuso4__v1.net.ServerClient
import com.fenranix.cuso4__v1.net.SessionGuard
import com.fenranix.cuso4__v1.net.TokenVault
import com.fenranix.cuso4__v1.ui.activity.FeedbackActivity
import com.fenranix.cuso4__v1.util.BleDeviceGateway
import com.fenranix.cuso4__v1.util.CachePolicy
import com.fenranix.cuso4__v1.util.CuDownloader
import com.fenranix.cuso4__v1.util.CuEncoderThreadSettings
import com.fenranix.cuso4__v1.util.CuRelayDownloader
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.DeviceGateway
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.LocaleHelper
import com.fenranix.cuso4__v1.util.PreferenceHelper
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 全局 Application：持有 BLEClient、FileTransferManager、PreferenceHelper、临时文件管理 */
class CUSO4Application : Application() {

    /**
     * These values are process-wide. The single main-looper handler runs both the connect-ready
     * queries and the auto-tier polling, and autoTierRunnable keeps the pending poll so a later
     * connection can cancel it.
     */
    companion object {
        private const val TAG = "CUSO4Application"
        /**
         * The tier wait is limited to 1500 ms, so the poll runs at roughly 200, 400 … 1400 ms and
         * re-posts each time. At about 1600 ms it gives up, for about eight checks in total.
         */
        private const val AUTO_TIER_POLL_MS = 200L
        /**
         * This delay comes after onConnectedReady and before the status, firmware, storage and
         * device-info queries are written.
         */
        private const val CONNECT_READY_DELAY_MS = 500L
        // 固件版本应答帧的帧头长度，负载从此偏移开始
        private const val FRAME_HEADER_SIZE = 6
        /**
         * Runnables posted here run on the main thread, so the auto-tier checks and the
         * connect-ready queries never run concurrently with each other.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var autoTierRunnable: Runnable? = null
        // 内存环形日志上限条数
        private const val LOG_RING_CAPACITY = 500
        // 上次崩溃日志落盘文件名（放在 filesDir 下）：进程死了内存日志就丢了，落盘后下次启动能读回来。
        private const val CRASH_FILE_NAME = "crash-last.txt"
        /**
         * Assigned first thing in onCreate. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CUSO4Application
            private set
    }

    /**
     * Created before every other BLE-dependent object in onCreate. The lazy firmwarePairing and
     * the file transfer manager both take this instance.
     */
    lateinit var bleClient: BLEClient
        private set
    /**
     * Built in onCreate with lambdas that close over bleClient, preferenceHelper and
     * remoteCommandExec. Those lambdas resolve their targets only when the arbiter calls them.
     */
    lateinit var connectionArbiter: ConnectionArbiter
        private set

    /**
     * 远控执行器：由外部挂入。
     * 未挂入（null）时远控命令一律回 Failed(retryable=true)，不静默吞掉。
     */
    @Volatile
    var remoteCommandExec: ConnectionArbiter.RemoteExecutor? = null

    /** 低层固件配对端口（懒加载）。 */
    val firmwarePairing: FirmwarePairingPort by lazy { BleFirmwarePairingPort(bleClient) }
    /**
     * Wraps bleClient, so it must be created after it. It receives frames 0x04, 0x05 and 0x2C
     * routed from the BLE frame handler.
     */
    lateinit var fileTransferManager: FileTransferManager
        private set
    /**
     * Assigned before connectionArbiter and cleanupOnStartup, because both read paired devices or
     * the image queue through it.
     */
    lateinit var preferenceHelper: PreferenceHelper
        private set
    /**
     * Assigned in setupServer. Its debugLog lines go into the log ring.
     */
    lateinit var serverClient: ServerClient
        private set

    /** 扩展激活管理器（懒加载）。 */
    val extManager: ExtManager by lazy { ExtManager(this) }

    /** 启动握手门闸。 */
    lateinit var handshakeGate: HandshakeGate
        /**
         * Assigned in setupServer before the startup handshake coroutine is launched, which calls
         * handshake on it.
         */
        private set
    /** 会话管理器：硬登出时清本地缓存。 */
    lateinit var sessionGate: SessionGuard
        /**
         * Its onInvalidate callback nulls the cached profile, device and group JSON in
         * preferenceHelper.
         */
        private set
    lateinit var tokenVault: TokenVault
        /**
         * Created first in setupServer, because the server client's token provider, the session
         * guard and the handshake store all call load on it.
         */
        private set
    /** 常驻协程作用域（Application 生命周期）：启动握手等不绑 Activity 的异步编排用 */
    val appScope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default
        )

    /** 智能体眼镜受控侧会话控制器（懒加载）。 */
    val glasses: GlassesSessionController
        get() = glassesLazy.value
    /**
     * SYNCHRONIZED, so concurrent first accesses build exactly one controller. glassesOrNull
     * relies on isInitialized to avoid triggering creation.
     */
    private val glassesLazy: Lazy<GlassesSessionController> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        GlassesSessionController.create(this)
    }

    /** 未初始化时返回 null，避免仅为查询而懒加载建会话。 */
    internal fun glassesOrNull(): GlassesSessionController? =
        if (glassesLazy.isInitialized()) glassesLazy.value else null

    @Volatile
    var glassesQueuePort: GlassesQueuePort? = null

    @Volatile
    var voiceDispatchActive: Boolean = false

    /**
     * The tracker is created on first read of this property and reused afterwards.
     */
    val glassesLatestCu: GlassesLatestCuTracker
        get() = glassesLatestCuLazy.value
    private val glassesLatestCuLazy: Lazy<GlassesLatestCuTracker> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GlassesLatestCuTracker() }

    /**
     * 启动握手结果事件：服务端不可达、客户端过旧或有新内容时 postValue，供界面观察后弹窗。
     * 本地功能不受影响。
     */
    private val _handshakeEvent = MutableLiveData<HandshakeOutcome?>()
    /**
     * This is the read-only view of _handshakeEvent. A non-null value stays until onHandshakeShown
     * clears it, so a recreated observer sees it again.
     */
    val handshakeEvent: LiveData<HandshakeOutcome?> = _handshakeEvent

    /**
     * 握手所需的当前设备 SN：默认取 deviceGateway.heldSn()，任何异常（含未初始化）都返回 null。
     */
    var handshakeSnProvider: () -> Long? = {
        runCatching { deviceGateway.heldSn() }.getOrNull()
    }

    /** 握手上报的产品代号。 */
    val productCode: String = "CUSO4"

    /**
     * 最近一次固件版本上报的 "major.minor"，null=未上报。供握手上报固件版本。
     */
    @Volatile
    private var lastFwVersion: String? = null
    /**
     * Holds null until a firmware version reply with more than FRAME_HEADER_SIZE bytes has parsed.
     */
    val lastFwVersionOrNull: String? get() = lastFwVersion

    /** 进程内日志环形缓冲（供反馈页附带日志）。 */
    private val logRing = ConcurrentLinkedDeque<String>()
    /**
     * Returns a snapshot copy, so callers can iterate while other threads keep appending.
     */
    val logBuffer: List<String> get() = logRing.toList()

    /**
     * 上次崩溃日志落盘文件（filesDir/[CRASH_FILE_NAME]）。不在 cacheDir 下，不受清缓存影响。
     */
    private val crashFile: File get() = File(filesDir, CRASH_FILE_NAME)

    /** 追加一行进环形缓冲（满则丢最老）。 */
    private fun appendLog(line: String) {
        // Appends at the tail, then trims from the head. With a capacity of 500, adding the 501st
        // line drops the oldest one.
        logRing.addLast(line)
        while (logRing.size > LOG_RING_CAPACITY) logRing.removeFirst()
    }

    /**
     * 安装进程级崩溃捕获：先把异常（含全栈）记入环形缓冲并落盘到 [crashFile]，
     * 再转交原默认 handler——只记录，绝不吞异常。
     */
    private fun installCrashLogger() {
        // The previous handler is captured before it is replaced, so the crash still reaches it
        // after logging.
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        // This handler runs on the crashing thread, so it uses only synchronous file and buffer
        // writes.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // The full stack is computed once and used for both the ring line and the crash
                // file.
                val stack = Log.getStackTraceString(e)
                appendLog("★崩溃 ${e.javaClass.name}: ${e.message}\n$stack")
                // 只保留最近一次崩溃，覆盖写入
                crashFile.writeText(
                    "time=${System.currentTimeMillis()}\nthread=${thread.name}\n$stack"
                )
            } catch (_: Throwable) {
                // 已在崩溃收口，记录失败绝不可二次抛出
            }
            // Called outside the try, so the exception is forwarded even if logging failed. If
            // there was no previous handler, nothing further happens.
            systemHandler?.uncaughtException(thread, e)
        }
    }

    /**
     * 启动时读回上次运行的崩溃落盘日志，加标记行后写进反馈日志缓冲。
     */
    private fun restoreLastCrashLog() {
        try {
            // A missing file, or a path that is not a regular file, means there is nothing to
            // restore.
            if (!crashFile.isFile) return
            val text = crashFile.readText()
            // The file is deleted right after reading, so the same crash is restored only once. A
            // blank file is removed too.
            crashFile.delete()
            if (text.isBlank()) return
            // Each crash line is appended separately, so a long stack counts line by line against
            // the 500-line ring and can push out older entries.
            appendLog("以下为**上次运行时的崩溃**记录（本次启动已恢复，便于随反馈提交）：")
            text.lineSequence().forEach { appendLog(it) }
        } catch (_: Throwable) {
            // 崩溃日志读不到不影响启动
        }
    }

    // 自动切档事件：按固件上报的档位自动切换后通知界面
    private val _autoTierEvent = MutableLiveData<BLEConstants.GenTier?>()
    val autoTierEvent: LiveData<BLEConstants.GenTier?> = _autoTierEvent
    /**
     * Uses setValue, so it must be called on the main thread. onHandshakeShown has the same
     * requirement.
     */
    fun onAutoTierShown() { if (_autoTierEvent.value != null) _autoTierEvent.value = null }
    /** 握手弹窗已展示 → 清空事件，防止 Activity 重建后重复弹出。对称 onAutoTierShown。 */
    fun onHandshakeShown() { if (_handshakeEvent.value != null) _handshakeEvent.value = null }

    // 设备命令投递端口
    lateinit var deviceGateway: DeviceGateway
        private set

    /** cu 文件下载器：默认 [CuRelayDownloader]，可被替换。 */
    var cuDownloader: CuDownloader? = null

    /**
     * Order matters here: instance and the core services come first. The arbiter and callbacks are
     * wired next, then setupServer runs, the handshake launches, and finally the connect-ready
     * hook is set.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        // The saved locale is applied before any service that may produce user-facing strings is
        // created.
        LocaleHelper.applyLocale(this)

        bleClient = BLEClient(this)
        fileTransferManager = FileTransferManager(bleClient)
        preferenceHelper = PreferenceHelper(this)
        DeveloperMode.init(this)
        // 编码线程档位按用户设置初始化
        CuEncoderThreadSettings.init(
            PreferenceHelper(this).isEncoderMultiThread
        )

        // 连接仲裁器：注入连接/断开、已配对 mac 列表与远控执行入口
        connectionArbiter = ConnectionArbiter(
            connectAction = { mac -> connectBleForArbiter(mac) },
            disconnectAction = { bleClient.disconnect() },
            localDeviceMacs = { preferenceHelper.loadPairedDevices().map { it.mac } },
            remoteExecutor = { command, onResult ->
                val exec = remoteCommandExec
                if (exec == null) {
                    // 远控执行器未接线：回可重试的 Failed
                    onResult(
                        ConnectionArbiter.RemoteResult.Failed(
                            "被控服务未开启：远控执行器未接线（B1b）",
                            true,
                        )
                    )
                } else {
                    // The executor is read once into a local, so a concurrent reset to null
                    // between the check and this call cannot cause a null dereference.
                    exec.execute(command, onResult)
                }
            },
        )
        // 本地文件传输开始/结束时通知仲裁器
        fileTransferManager.onTransferSessionChanged = { active ->
            if (active) connectionArbiter.notifyTransferStarted()
            else connectionArbiter.notifyTransferFinished()
        }

        // 清理上次未清的临时文件
        cleanupOnStartup()

        // 跟踪存活的 Activity 数，全部销毁时清理临时文件
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts created minus destroyed activities. Only creation and destruction matter; the
            // other callbacks are no-ops.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activityCount++ }
            override fun onActivityDestroyed(activity: Activity) {
                // When the count reaches zero or below, a sweep runs. It still spares the tracked,
                // exported, queued and newest-preview paths.
                activityCount--
                if (activityCount <= 0) cleanupTempFiles()
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })

        // BLEClient 帧处理器：cmd 0x04 / 0x05 / 0x2C 路由到 FileTransferManager
        bleClient.frameHandler = BLEClient.FrameHandler { cmd, data ->
            when (cmd.toInt()) {
                // Only these three commands go to the file transfer manager. This handler ignores
                // every other command.
                0x04,
                0x05,
                0x2C -> fileTransferManager.processFrame(cmd, data)
            }
        }

        // 写入超时：通知仲裁器并让传输收尾
        bleClient.onWriteTimeout = {
            connectionArbiter.notifyError("BLE 写入超时")
            fileTransferManager.onLinkWriteTimeout()
        }

        // 连接状态转发给仲裁器
        bleClient.connectionState.observeForever { state ->
            when (state) {
                // Passes the MAC of the connection that just completed, as recorded by bleClient.
                BLEClient.ConnectionState.Connected -> connectionArbiter.notifyConnected(bleClient.lastConnectedMac)
                BLEClient.ConnectionState.Disconnected -> {
                    // In-flight transfers are told about the disconnect before the arbiter is.
                    fileTransferManager.onLinkDisconnected()   // 断开即通知在途传输
                    connectionArbiter.notifyDisconnected()
                }
                // Connecting is deliberately not forwarded, so the arbiter only sees settled
                // states.
                BLEClient.ConnectionState.Connecting -> { /* 连接中不通知仲裁器 */ }
            }
        }
        // A null reason means the failure was cleared, and nothing is reported.
        bleClient.connectFailure.observeForever { reason ->
            if (reason != null) connectionArbiter.notifyError("BLE 连接失败: ${reason.name}")
        }

        // 装配服务端客户端与握手门闸
        setupServer()
        // 启动即异步发一次握手；异常只记日志，本地功能不受影响
        appScope.launch { runCatching { ensureHandshake(false) }
            .onFailure { Log.w(TAG, "启动握手异常（已忽略，本地功能不受影响）", it) } }

        // 连接就绪后延时自动查设备状态，并安排自动切档
        bleClient.onConnectedReady = {
            handler.postDelayed({
                // Checked again because the link may drop during the 500 ms delay. If it has, no
                // query is sent and no tier poll is scheduled.
                if (bleClient.isConnected()) {
                    bleClient.write(ProtocolHelper.makeQueryStatus())
                    bleClient.write(ProtocolHelper.makeQueryFwVersion())
                    bleClient.queryStorageArea()
                    bleClient.queryDeviceInfo()
                    bleClient.log("已自动查询设备状态、固件版本、存储容量和 SN 信息")
                    // The poll reads the tier from bleClient.lastStorageReply after these queries
                    // have been written.
                    scheduleAutoTierSwitch()
                }
            }, CONNECT_READY_DELAY_MS)
        }
    }

    /**
     * 仲裁器的连接效果：mac 无效时直接报错；否则在 IO 协程里连接，异常或未就绪都通知仲裁器。
     */
    private fun connectBleForArbiter(mac: String) {
        // An invalid address is reported synchronously and no coroutine is started.
        val device = bleClient.getRemoteDevice(mac)
        if (device == null) {
            bleClient.log("连接失败：无效设备地址 $mac")
            connectionArbiter.notifyError("无效设备地址")
            return
        }
        appScope.launch(Dispatchers.IO) {
            // The connect runs on IO, off the main thread.
            val result = runCatching { bleClient.connect(device) }
            result.exceptionOrNull()?.let { e ->
                connectionArbiter.notifyError("BLE 连接异常: ${e.message ?: "未知错误"}")
            }
            // A thrown exception also yields false here, so a connect that throws produces two
            // errors: the exception message, then "not ready".
            if (!result.getOrDefault(false)) {
                connectionArbiter.notifyError("BLE 连接未就绪")
            }
        }
    }

    /**
     * 装配后端客户端：凭证库、崩溃日志、ServerClient、会话管理器、握手门闸、设备网关与下载器。
     */
    private fun setupServer() {
        // Must come before the server client and session guard, because their providers call
        // tokenVault.load.
        tokenVault = TokenVault(KeystoreAeadBox(), PrefsTokenKv(preferenceHelper))
        // 装崩溃捕获 + 读回上次崩溃日志
        installCrashLogger()
        // Restored after the crash handler is installed, so the previous crash's lines end up in
        // the ring this run uses.
        restoreLastCrashLog()
        // The base URL is resolved from the developer override, if there is one. The token and
        // client id are read per request through providers.
        serverClient = ServerClient(
            ServerClient.resolveBaseUrl(ServerClient.devOverride()),
            tokenProvider = { tokenVault.load() },
            clientIdProvider = { preferenceHelper.getClientId() },
            debugLog = { msg -> appendLog(msg) },            // 日志接进环形缓冲 → 供反馈页附带
        )
        // 会话管理器：硬登出时清档案、设备与群组缓存
        sessionGate = SessionGuard(
            client = serverClient,
            vault = tokenVault,
            onInvalidate = {
                preferenceHelper.profileJson = null
                preferenceHelper.devicesCacheJson = null
                preferenceHelper.groupCacheJson = null
            },
        )
        // 握手门闸：固件版本取最近一次上报值
        handshakeGate = HandshakeGate(
            client = serverClient,
            store = PrefsHandshakeStore(preferenceHelper) { tokenVault.load() != null },
            appVer = { "7.2.0" },
            fwVer = { lastFwVersion },
            sn = { handshakeSnProvider() },
            product = { productCode },
        )
        // 固件版本应答：剥帧头后解析为 "major.minor"
        bleClient.fwVersionReply.observeForever { value ->
            runCatching {
                // For example, a 10-byte reply gives a 4-byte payload (bytes 6–9). A reply of 6
                // bytes or fewer is ignored and leaves the previous version in place.
                if (value.size > FRAME_HEADER_SIZE) {
                    val payload = value.copyOfRange(FRAME_HEADER_SIZE, value.size)
                    val r = ProtocolHelper.parseFwVersionReply(payload)
                    // The handshake gate reads this via fwVer, so a handshake before the first
                    // reply reports null.
                    lastFwVersion = "${r.major}.${r.minor}"
                }
            }  // 解析异常静默忽略
        }
        // Assigned after fileTransferManager exists, because the gateway wraps both it and
        // bleClient.
        deviceGateway = BleDeviceGateway(bleClient, fileTransferManager)
        // Set here as the default. Because the field is public and mutable, another downloader can
        // replace it later.
        cuDownloader = CuRelayDownloader(serverClient)
        // BLE 日志也落入进程内环形缓冲
        bleClient.logMessages.observeForever { line -> runCatching { appendLog(line) } }
        // 反馈页日志来源 = 进程内缓冲
        FeedbackActivity.logLinesProvider = { logBuffer }
    }

    /**
     * 发起握手并返回结果；不可达、客户端过旧或有新内容时经 handshakeEvent 通知界面。
     */
    suspend fun ensureHandshake(force: Boolean = true): HandshakeOutcome {
        // force defaults to true for callers. The startup launch passes false.
        val outcome = handshakeGate.handshake(force)
        when {
            // Posts for an unreachable server, a client that is too old, or non-empty fresh
            // content. postValue makes this safe to call from the Default dispatcher.
            !outcome.reachable || outcome is HandshakeOutcome.ClientTooOld ||
                !outcome.freshOrEmpty.isEmpty() -> _handshakeEvent.postValue(outcome)
            else -> Unit   // 正常成功：静默
        }
        return outcome
    }

    /** 智能体开关切换：仅持久化开关状态。 */
    fun onAgentEnabledChanged(enabled: Boolean) {
        // Only the preference is written; no other component is notified here.
        preferenceHelper.isAgentEnabled = enabled
    }

    private fun scheduleAutoTierSwitch() {
        // Cancels any pending poll from an earlier connection, so reconnects never leave two polls
        // running.
        autoTierRunnable?.let { handler.removeCallbacks(it) }
        // The MAC is captured when scheduling, so the dedupe compares against this connection even
        // if a later one starts.
        val mac = bleClient.lastConnectedMac   // 捕获本轮连接的 mac，用于去重
        val startedAt = System.currentTimeMillis()   // 等待档位应答的起点
        autoTierRunnable = object : Runnable {
            override fun run() {
                // After a disconnect, polling stops silently without logging or re-posting.
                if (!bleClient.isConnected()) return
                val status = bleClient.lastStorageReply
                val dev = status?.tier
                // A null reply or a null tier both count as "not yet answered".
                if (dev == null) {
                    // 档位应答未到：最多等 1.5s，超时保持当前档位
                    val waited = System.currentTimeMillis() - startedAt
                    if (waited < 1500L) {
                        handler.postDelayed(this, AUTO_TIER_POLL_MS)
                    } else {
                        bleClient.log("未收到设备档位应答，保持当前生成档位")
                    }
                    return
                }
                // 同一 mac 只自动切档一次
                if (mac != null && mac == preferenceHelper.lastAutoTierMac) {
                    bleClient.log("本设备已自动切过档，保持当前选择 (${preferenceHelper.getGenTier().label})")
                    return
                }
                // The tier is saved before lastAutoTierMac, and both are saved before the UI event
                // is posted.
                preferenceHelper.setGenTier(dev)
                preferenceHelper.lastAutoTierMac = mac
                bleClient.log("已按新设备自动切换生成档位: ${dev.label} (固件上报)")
                _autoTierEvent.postValue(dev)   // 通知界面提示
            }
        }
        // The first check runs one poll interval after scheduling, not immediately.
        handler.postDelayed(autoTierRunnable!!, AUTO_TIER_POLL_MS)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 系统内存紧张 → 清缓存节省内存
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // TRIM_MEMORY_RUNNING_LOW is lower than TRIM_MEMORY_UI_HIDDEN, so every level that
            // sweeps files also clears thumbnails. RUNNING_LOW and RUNNING_CRITICAL clear only the
            // thumbnail cache.
            cleanupTempFiles()
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            ImageProcessor.clearThumbnailCache()
        }
    }

    /**
     * 手动清缓存：只清未被队列引用、非最新预览的文件；返回清掉的总字节。
     */
    fun clearAllCache(): Long = sweepCache(countFreed = true)

    /** 当前 cacheDir 总字节。 */
    fun cacheSizeBytes(): Long{var t = 0L; cacheDir.walkTopDown().filter { x -> x.isFile }.forEach { t += it.length() }; return t}

    /** 清临时文件（内存紧张/退 App 兜底）：同 sweep 语义，不返计数。 */
    private fun cleanupTempFiles() { sweepCache(countFreed = false) }

    /** 清理未使用的缓存文件。 */
    fun sweepUnusedCache() { sweepCache(countFreed = false) }

    /**
     * 扫描 cacheDir，删除可清理的顶层文件及 crops/apks 子目录中的文件（保留受保护路径）；返删除总字节。
     */
    private fun sweepCache(countFreed: Boolean): Long {
        // The protected set is computed once per sweep. A path queued during the sweep is not
        // seen.
        val protected = protectedCachePaths()
        var freed = 0L
        // If listing fails, listFiles returns null, nothing is deleted and 0 is returned.
        cacheDir.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                freed += sweepSubDir(f, protected, countFreed)
            } else if (CachePolicy.isSweepableTopLevel(f.name) && f.absolutePath !in protected) {
                // When countFreed is false, freed stays 0 and only deletion happens.
                if (countFreed) freed += f.length()
                f.delete()
            }
        }
        // Drops tracked paths whose files no longer exist, including those just deleted, so the
        // sets don't grow with stale entries.
        synchronized(tempFiles) { tempFiles.removeAll { !File(it).exists() } }
        synchronized(exportedFiles) { exportedFiles.removeAll { !File(it).exists() } }
        return freed
    }

    /** 子目录清理：crops 按裁剪缓存规则，apks 全部可清，其它目录不动。 */
    private fun sweepSubDir(dir: File, protectedPaths: Set<String>, countFreed: Boolean): Long {
        var freed = 0L
        // Any directory other than crops and apks returns 0 at once. Nested folders inside crops
        // or apks are skipped by the isFile check.
        val sweepable: (String) -> Boolean = when (dir.name) {
            "crops" -> CachePolicy::isSweepableCrop
            "apks" -> { _ -> true }
            else -> return freed
        }
        dir.listFiles()?.forEach { f ->
            if (f.isFile && sweepable(f.name) && f.absolutePath !in protectedPaths) {
                if (countFreed) freed += f.length()
                f.delete()
            }
        }
        return freed
    }

    /** 不可删集合=内存跟踪的临时/导出文件 ∪ 队列引用 ∪ 最新一份生成预览。 */
    private fun protectedCachePaths(): Set<String> {
        // Built as the union of four sources. A path found in more than one counts once.
        val s = mutableSetOf<String>()
        synchronized(tempFiles) { s.addAll(tempFiles) }
        synchronized(exportedFiles) { s.addAll(exportedFiles) }   // 已导出文件也受保护
        s.addAll(CachePolicy.queueReferencedPaths(preferenceHelper.loadImageQueue().map { it.uri.toString() }))
        // The newest generated preview is protected even when nothing tracks it.
        newestGenerated()?.let { s.add(it.absolutePath) }
        return s
    }

    /** 取最新修改的生成缓存文件。 */
    fun newestGenerated(): File? =
        cacheDir.listFiles { f -> f.isFile && CachePolicy.isGenerated(f.name) }
            ?.maxByOrNull { it.lastModified() }

    /** 全部生成缓存文件，按 lastModified 倒序。 */
    fun generatedCandidatesNewestFirst(): List<File> =
        cacheDir.listFiles { f -> f.isFile && CachePolicy.isGenerated(f.name) }
            ?.sortedByDescending { it.lastModified() }.orEmpty()

    /**
     * 删除 CachePolicy 判定为过期的生成缓存文件（保留 [keep]），并从跟踪集合中移除。
     */
    fun keepOnlyGenerated(keep: File?) {
        // If the listing fails, nothing is deleted and the tracked sets stay unchanged.
        val files = cacheDir.listFiles { f -> f.isFile && CachePolicy.isGenerated(f.name) } ?: return
        // CachePolicy chooses the stale paths from the full list, given the keep path or null.
        CachePolicy.selectStaleGenerated(files.map { it.absolutePath }, keep?.absolutePath).forEach { path ->
            File(path).delete()
            // Removed from both tracking sets, so a deleted path is no longer protected or
            // reported.
            tempFiles.remove(path)
            exportedFiles.remove(path)
        }
    }

    private fun cleanupOnStartup() {
        // Runs on a plain background thread concurrently with the rest of onCreate. Any exception
        // is only logged.
        Thread({
            try {
                // This file is deleted unconditionally, outside the sweep's protection rules.
                File(cacheDir, "preview_opened.cu").delete()
                sweepCache(countFreed = false)
            } catch (e: Exception) {
                Log.w(TAG, "启动缓存清理失败", e)
            }
        }).start()
    }

    /**
     * 注册临时文件（空路径忽略）
     */
    fun registerTempFile(path: String) {
        // An empty path is ignored, so it never enters the protected set.
        if (path.isNotEmpty()) tempFiles.add(path)
    }

    /**
     * 标记已导出：从临时集合移入导出集合，清缓存时不再删除。
     */
    fun markExported(path: String) {
        // Moving the path between sets keeps it protected: the next sweep sees it in exportedFiles
        // instead of tempFiles.
        tempFiles.remove(path)
        exportedFiles.add(path)
    }

    /**
     * Changed only by the activity lifecycle callbacks registered in onCreate.
     */
    private var activityCount = 0
    /** 本次运行登记的临时文件路径。 */
    val tempFiles: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
    /** 本次运行已导出的文件路径，受清缓存保护。 */
    val exportedFiles: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * 生成裁剪图片缓存路径（cacheDir/crops 下，目录不存在则创建）。
     */
    fun generateCropCachePath(): File {
        // A plain file named crops is deleted first, so mkdirs can create the directory.
        val cropDir = File(cacheDir, "crops")
        if (cropDir.exists() && !cropDir.isDirectory) cropDir.delete()
        cropDir.mkdirs()
        // Only the path is returned and no file is created. For example,
        // crop_<currentTimeMillis>_4821.jpg, with a random suffix from 0 to 9999 to separate paths
        // made in the same millisecond.
        return File(cropDir, "crop_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}.jpg")
    }
}

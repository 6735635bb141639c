/*
 * Runs as a foreground service that long-polls the server for pending remote commands and runs
 * each one on a paired device through the connection arbiter. It then reports every outcome back
 * to the server. onCreate wires the command channel, the executed-command ledger, the local
 * executor and the remote runner, and restores the saved poll cursor. onStartCommand starts the
 * notification and the poll loop, or handles the pause action. Two preferences are shared state:
 * isAgentEnabled gates the loop on every check, and cmdSince is the cursor, saved after each
 * polled batch. LiveData observers keep the channel's copy of device state current.
 */
package com.fenranix.cuso4__v1.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.ble.RemoteTargets
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.net.CmdChannel
import com.fenranix.cuso4__v1.net.isSessionInvalid
import com.fenranix.cuso4__v1.util.CmdExecutor
import com.fenranix.cuso4__v1.util.ExecOutcome
import com.fenranix.cuso4__v1.util.ExecutedLedger
import com.fenranix.cuso4__v1.util.PreferenceHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 被控前台服务。
 *
 * 做两件事：
 *  1. 注册遥控指令执行器 remoteCommandExec（[RemoteCmdRunner]），并回填设备状态。
 *  2. 取件循环（长轮询，启动闸 = agentEnabled）：逐条经 [RemoteCommandDispatcher] 交给连接仲裁器执行，再回报结果。
 *
 * 前台通知常驻，带「暂停被控」动作。
 */
class AgentService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. onDestroy cancels the whole
     * scope, which also ends the poll loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * observeForever must run on the main thread, so onCreate posts the observer registration
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var app: CUSO4Application
    private lateinit var prefs: PreferenceHelper
    private lateinit var remoteRunner: RemoteCmdRunner
    private lateinit var channel: CmdChannel
    private lateinit var executor: com.fenranix.cuso4__v1.util.CmdExecutor
    /**
     * Holds the running poll job. startLoop checks it to avoid starting a second loop, and
     * stopLoop resets it to null so a later start can launch again.
     */
    private var loopJob: Job? = null

    /**
     * Marked volatile because it is written in onStartCommand and read when the notification is
     * built. A blank value selects the idle notification text.
     */
    @Volatile private var controllerMasked: String = ""

    // 设备状态回填：蓝牙连接状态 / 设备信息 / 状态回复变化时，把当前设备状态推给取件通道。
    private val deviceObserver = Observer<Any?> { pushDeviceState() }

    /**
     * Any failure while reading the gateway or updating the channel is swallowed, so that push is
     * skipped. The next observer change pushes again.
     */
    private fun pushDeviceState() {
        runCatching {
            val gw = app.deviceGateway
            channel.updateDevice(gw.heldSn(), gw.userAreaBytes(), app.lastFwVersionOrNull,
                gw.deviceState())
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = application as CUSO4Application
        prefs = app.preferenceHelper
        // The polled callback receives each batch the channel fetches. onError acts only on
        // session-invalid errors and ignores all others here.
        channel = CmdChannel(
            client = app.serverClient,
            clientId = app.handshakeGate.clientId(),
            appVer = "7.2.0",
            polled = { onPending(it) },
            onError = { err ->
                if (err.isSessionInvalid()) { // 会话作废：通知会话闸并停取件循环
                    // Tells the session gate first, then cancels the loop. The loop stays stopped
                    // until a later onStartCommand calls startLoop.
                    app.sessionGate.onSessionInvalid()
                    stopLoop()
                    Log.w(TAG, "会话失效，已停止取件")
                }
            }
        )
        // The ledger's data lives in the executedCmdIdsRaw preference, so it survives service
        // restarts.
        val ledger = ExecutedLedger(
            store = { prefs.executedCmdIdsRaw },
            persist = { prefs.executedCmdIdsRaw = it }
        )
        // 本地执行器：指令送设备执行，组允许名单按需从偏好读取。
        executor = CmdExecutor(
            gateway = app.deviceGateway, downloader = app.cuDownloader, cacheDir = cacheDir.absolutePath, ledger = ledger,
            groupAllowRaw = { prefs.groupAllowRaw }
        )
        // The runner is given the application scope, not this service's scope, so scope.cancel in
        // onDestroy does not cancel work it launches there.
        val runner = RemoteCmdRunner(
            gateway = app.deviceGateway,
            scope = app.appScope,
            execute = { cmd, verifyRain -> executor.execute(cmd, verifyRain) },
            log = { Log.i(TAG, it) }
        )
        remoteRunner = runner
        // 注册为进程的遥控指令执行器。
        app.remoteCommandExec = runner
        // 设备状态回填：在主线程长期注册观察者。
        mainHandler.post {
            app.bleClient.connectionState.observeForever(deviceObserver)
            app.bleClient.deviceInfo.observeForever(deviceObserver)
            app.bleClient.statusReply.observeForever(deviceObserver)
            pushDeviceState()
        }
        // The cursor is restored here, before onStartCommand can start the loop. This makes the
        // first poll resume from the saved position.
        channel.restoreSince(prefs.cmdSince)
        channel.setAgentEnabled(prefs.isAgentEnabled)
    }

    /**
     * Any other intent starts the foreground notification and the loop. This includes the null
     * intent the system passes when it recreates a sticky service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The preference is written first so the running loop's isActive already sees false
        // before the service stops.
        if (intent?.action == ACTION_PAUSE) {
            // 通知「暂停被控」：关闭启用态并停止本服务。
            prefs.isAgentEnabled = false
            channel.setAgentEnabled(false)
            app.onAgentEnabledChanged(false)
            // stopSelf leads to onDestroy, which cancels the loop and the scope. START_NOT_STICKY
            // keeps the system from recreating the paused service.
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing extra, for example on a sticky restart, becomes an empty string, which selects
        // the idle text.
        controllerMasked = intent?.getStringExtra(EXTRA_CONTROLLER).orEmpty()
        // This call comes before the loop starts, because a service started with
        // startForegroundService has to call startForeground promptly.
        startForegroundSafely()
        startLoop()
        return START_STICKY
    }

    private fun startLoop() {
        // Repeated start commands reuse a loop that is still active.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            try {
                // isActive reads the preference on each call rather than a snapshot, so clearing
                // isAgentEnabled lets the loop end without cancelling the job.
                channel.run(isActive = { prefs.isAgentEnabled })
            } catch (e: Exception) {
                // CancellationException is an Exception subclass, so cancelling the loop also
                // lands here and is logged before the coroutine ends.
                Log.w(TAG, "取件循环退出: ${e.message}")
            }
        }
    }

    private fun stopLoop() { loopJob?.cancel(); loopJob = null }

    /** 取件回调：逐条经 [executeViaArbiter] 执行并上报结果，最后保存取件游标。 */
    private suspend fun onPending(result: CmdApi.PendingResult) {
        // Commands run one at a time, in list order. Each one waits for the arbiter before its
        // report is sent.
        for (cmd in result.cmds) {
            val exec = executeViaArbiter(cmd)
            // A failed report becomes false and is logged as already. Cancellation is rethrown so
            // a shutdown stops the batch.
            val reported = runCatching {
                CmdApi.report(
                    app.serverClient, cmd.cmdId, cmd.sn, exec.state, exec.errorCode, exec.errorText,
                    app.deviceGateway.deviceState()
                )
            }.getOrElse { if (it is CancellationException) throw it else false }
            Log.i(TAG, "cmd ${cmd.cmdId} kind=${cmd.rawKind} ⇒ ${exec.state} err=${exec.errorCode ?: "-"} already=$reported")
        }
        // The cursor is saved only after the whole batch is handled. If the batch is cancelled
        // partway, the stored cursor is left unchanged.
        prefs.cmdSince = channel.currentSince()
    }

    /**
     * 按 SN 在本地配对记录中解析目标 MAC，经 [RemoteCommandDispatcher] 交给连接仲裁器执行；
     * 找不到目标时返回本地失败。
     */
    private suspend fun executeViaArbiter(
        cmd: CmdApi.PendingCmd
    ): ExecOutcome {
        val paired = prefs.loadPairedDevices()
        val mac = RemoteTargets.resolveMac(
            paired, cmd.sn, app.connectionArbiter.currentMac(), app.deviceGateway.heldSn()
        )
        // A null or blank MAC returns a local failure without going through the arbiter. onPending
        // still reports that failure to the server.
        if (mac.isNullOrBlank()) {
            Log.w(TAG, "cmd ${cmd.cmdId}: 本地配对记录里找不到 SN ${cmd.sn}")
            return RemoteCommandDispatcher
                .localFailure("未找到组设备（SN ${cmd.sn} 未配对）")
        }
        // agentEnabled is read at dispatch time and carried inside the payload.
        return RemoteCommandDispatcher.execute(
            app.connectionArbiter,
            ConnectionArbiter.RemoteCommand(
                targetMac = mac,
                id = cmd.cmdId,
                payload = RemoteCmdRunner.Payload(
                    cmd = cmd,
                    agentEnabled = prefs.isAgentEnabled
                )
            )
        )
    }

    private fun startForegroundSafely() {
        // 前台通知失败只记日志，服务继续运行。
        val nm = getSystemService(NotificationManager::class.java)
        // nm!! is inside runCatching, so a missing NotificationManager only logs a warning, like
        // any other failure here.
        runCatching {
            ensureChannel(nm!!)
            startForeground(NOTIFICATION_ID, buildNotification())
        }.onFailure { Log.w(TAG, "前台通知失败（继续运行）: ${it.message}") }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity. The two PendingIntents use separate request
        // codes, 0 and 1.
        val content = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The pause action sends ACTION_PAUSE back to onStartCommand.
        val pause = PendingIntent.getService(
            this, 1, Intent(this, AgentService::class.java).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification is ongoing, and setOnlyAlertOnce keeps later posts from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.agent_notification_title))
            .setContentText(
                if (controllerMasked.isBlank()) getString(R.string.agent_notification_text_idle)
                else getString(R.string.agent_notification_text_fmt, controllerMasked)
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .addAction(0, getString(R.string.agent_notification_pause), pause)
            .build()
    }

    private fun ensureChannel(nm: NotificationManager) {
        // The channel is created only when it is missing, so an existing channel and its settings
        // are left as they are.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, getString(R.string.agent_notification_channel), NotificationManager.IMPORTANCE_LOW)
            ch.description = getString(R.string.agent_notification_text_idle)
            nm.createNotificationChannel(ch)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The runner is cleared only if it is still this instance's own runner. This keeps a newer
     * registration from being wiped.
     */
    override fun onDestroy() {
        // 只在注册的仍是本服务自己的执行器时才注销（按对象身份判断）。
        if (app.remoteCommandExec === remoteRunner) app.remoteCommandExec = null
        runCatching {
            app.bleClient.connectionState.removeObserver(deviceObserver)
            app.bleClient.deviceInfo.removeObserver(deviceObserver)
            app.bleClient.statusReply.removeObserver(deviceObserver)
        }
        // The job is cancelled before the scope, though scope.cancel would stop it anyway.
        loopJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AgentService"
        private const val CHANNEL_ID = "cu_agent"
        private const val NOTIFICATION_ID = 24935
        private const val EXTRA_CONTROLLER = "controller_masked"
        private const val ACTION_PAUSE = "com.fenranix.cuso4__v1.action.AGENT_PAUSE"

        /** 启动被控前台服务；失败只记日志。 */
        fun start(context: Context, controllerMasked: String = "") {
            // startForegroundService is used so the service can start from the background.
            // onStartCommand then meets its startForeground requirement.
            val i = Intent(context, AgentService::class.java).putExtra(EXTRA_CONTROLLER, controllerMasked)
            runCatching { context.startForegroundService(i) }
                .onFailure { Log.w(TAG, "启动被控服务失败: ${it.message}") }
        }

        /**
         * Stopping triggers onDestroy but does not change isAgentEnabled, unlike the pause action.
         */
        fun stop(context: Context) {
            // 停止服务时的异常一律忽略。
            runCatching { context.stopService(Intent(context, AgentService::class.java)) }
        }
    }
}

package com.fenranix.cuso4__v1.glasses

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.service.GenerationController
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.GlassPermission
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode

class GlassesSessionController(
    private val context: Context,
    private val auth: GlassesAuthPort,
    private val diag: GlassesDiag,
    private val permissions: GlassesPermissions,
    private val renderer: GlassesScreenRenderer,
    private val photos: GlassesPhotoSource,
    private val prefs: GlassesPrefs,
    private val voice: GlassesVoicePort?,
    private val sessionIo: GlassesSessionIo?,
    private val keepAlive: GlassesKeepAlivePort?,
    private val nowMs: () -> Long,
) {

    /**
     * phase is read by connect and disconnect and by posted callbacks. Volatile makes each write
     * visible to the next read.
     */
    @Volatile
    private var phase: GlassesPhase = GlassesPhase.IDLE
    private var blocker: GlassesBlocker? = null
    private var closeReason: CloseReason? = null
    private var lastError: SessionErrorCode? = null
    private var lastPausedReason: PausedReason? = null
    private var session: CxrSession? = null

    private var autoCaptureOnStart: Boolean = false
    private var devFlow: Boolean = false
    private var probeScheduled: Boolean = false

    val status: LiveData<GlassesStatus> = MutableLiveData()
    val notice: LiveData<GlassesNotice> = MutableLiveData()
    private val _voice = MutableLiveData<GlassesVoiceStatus>()
    private val _keepAlive = MutableLiveData<GlassesKeepAliveStatus>()

    private var sleep: SleepState = SleepState(lastActivityMs = nowMs())
    private val sleepTimer = Runnable { onSleepTimer() }
    private val noticeTimer = Runnable { onNoticeTimer() }

    private var voiceCommands: VoiceCommandCenter? = null
    private var voicePhotoDone: ((Boolean) -> Unit)? = null
    private var lastVoiceCapturePrompt: VoicePrompt? = null
    private val voiceConfirmTimer = Runnable { voiceCommands?.reset() }
    private var bgHintShown: Boolean = false

    /**
     * Prefers the live port status, then the last published value, then a default built from the
     * privacy switch.
     */
    fun voiceSnapshot(): GlassesVoiceStatus =
        voice?.status() ?: _voice.value ?: GlassesVoiceStatus(prefs.listenEnabled)

    // ===== 离散会话控制 =====

    fun connect(activity: Activity): GlassesStart {
        diag.log("SESSION", "connect requested (phase=$phase)")
        // Connect only proceeds from IDLE. A second call while STARTING reports Connecting, and
        // any other phase is reported as a failure without touching the session.
        if (phase != GlassesPhase.IDLE) {
            return if (phase == GlassesPhase.STARTING) GlassesStart.Connecting
            else GlassesStart.Blocked(GlassesBlocker.Failed(null))
        }
        // 1) 门禁检查
        val missingBt = permissions.missingBluetoothPermissions()
        if (missingBt.isNotEmpty()) {
            diag.log("PERM", "missing bluetooth permissions: ${missingBt.joinToString(",")}")
            block(GlassesBlocker.NeedBtPermission, GlassesNotice(R.string.glasses_need_bluetooth))
            // 27649：蓝牙权限请求码
            permissions.requestBluetoothPermissions(activity, 27649, missingBt.toTypedArray())
            return GlassesStart.Blocked(GlassesBlocker.NeedBtPermission)
        }
        if (!permissions.isBluetoothEnabled()) {
            diag.log("PERM", "bluetooth adapter is off")
            block(GlassesBlocker.BluetoothOff, GlassesNotice(R.string.glasses_bt_off))
            return GlassesStart.Blocked(GlassesBlocker.BluetoothOff)
        }
        when (val pre = auth.preflight()) {
            GlassesPreflight.NotInstalled -> {
                block(GlassesBlocker.NotInstalled, GlassesNotice(R.string.glasses_ai_missing))
                return GlassesStart.Blocked(GlassesBlocker.NotInstalled)
            }
            GlassesPreflight.VersionTooLow -> {
                block(GlassesBlocker.VersionTooLow, GlassesNotice(R.string.glasses_ai_outdated))
                return GlassesStart.Blocked(GlassesBlocker.VersionTooLow)
            }
            is GlassesPreflight.Error -> {
                diag.log("SESSION", "preflight error: ${pre.cause.javaClass.simpleName}")
                block(GlassesBlocker.Failed(null), GlassesNotice(R.string.glasses_error_generic))
                return GlassesStart.Failed(null)
            }
            GlassesPreflight.Ready -> Unit
        }
        // 2) 授权
        closeReason = null
        lastError = null
        lastPausedReason = null
        if (!auth.hasToken()) {
            blocker = GlassesBlocker.NeedAuthorization
            publish()
            val asked = auth.request(
                activity,
                listOf(GlassPermission.CAMERA, GlassPermission.MICROPHONE, GlassPermission.MEDIA),
            ) { outcome -> post { handleAuthOutcome(outcome) } }
            if (!asked) {
                block(GlassesBlocker.NeedAuthorization, GlassesNotice(R.string.glasses_need_auth))
                return GlassesStart.Blocked(GlassesBlocker.NeedAuthorization)
            }
            // 仍为 IDLE 说明还在等授权回调
            return if (phase == GlassesPhase.IDLE) GlassesStart.Authorizing else GlassesStart.Connecting
        }
        // 3) 已授权，起会话
        return startSession()
    }

    fun disconnect() {
        if (phase == GlassesPhase.IDLE) return
        diag.log("SESSION", "disconnect requested (phase=$phase)")
        stopRenderTick()
        GlassesDeviceFacts.setListener(null)
        // The state changes before the renderer and session are torn down. The close call below is
        // guarded, so a throwing close is only logged and cannot undo the disconnect.
        transition(GlassesEvent.DisconnectRequested)
        renderer.close()   // 会话开着时一定先 release 渲染,再销毁会话
        runCatching { session?.close() }
            .onFailure { diag.log("SESSION", "session.close threw: ${it.javaClass.simpleName}") }
    }

    fun startDevFlow(activity: Activity) {
        devFlow = true
        autoCaptureOnStart = true
        // Clearing probeScheduled lets a fresh dev flow schedule its probe again.
        probeScheduled = false
        diag.log("DEV", "P0 dev flow: connect + auto photo + low-level probe")
        connect(activity)
    }

    // ===== 拍照采集 =====

    fun capturePhoto(): Boolean {
        if (phase != GlassesPhase.STARTED) {
            diag.log("PHOTO", "capture ignored: phase=$phase")
            notice(R.string.glasses_not_ready, devDetail = "phase=${phase.name}")
            return false
        }
        val gate = photoGate()
        val decision = GlassesPhotoPolicy.decide(gate)
        if (decision is GlassesPhotoDecision.Deny) {
            diag.log(
                "PHOTO", "capture blocked: ${decision.reason.name} " +
                    "singleGen=${gate.singleGenerating} transferring=${gate.transferring} " +
                    "queue=${gate.queueSize}/${gate.capacity} other=${gate.otherMaterial} " +
                    "port=${gate.portAvailable}"
            )
            // Remembers which spoken failure prompt matches this denial. Busy-type reasons share
            // FAIL_BUSY.
            lastVoiceCapturePrompt = when (decision.reason) {
                GlassesPhotoDeny.NOT_CONNECTED -> VoicePrompt.FAIL_NOT_CONNECTED
                GlassesPhotoDeny.SINGLE_GENERATING,
                GlassesPhotoDeny.TRANSFERRING,
                GlassesPhotoDeny.BUSY -> VoicePrompt.FAIL_BUSY
                else -> VoicePrompt.FAIL_GENERIC
            }
            notice(decision.reason.textRes, devDetail = "gate=${decision.reason.name}")
            return false
        }
        val started = photos.capture()
        if (!started) {
            lastVoiceCapturePrompt = VoicePrompt.FAIL_BUSY
            notice(R.string.glasses_busy)
        }
        // Logged whether or not the capture actually started.
        diag.log("PHOTO", "capture requested (queue=${gate.queueSize}/${gate.capacity})")
        return started
    }

    // ===== 内部：构门禁输入 =====

    private fun photoGate(): GlassesPhotoGate {
        val facts = snapshotFacts()
        val singleMode = captureMode() == GlassesCaptureMode.SINGLE
        val port = queuePort()
        // 查询失败时按“有占用”处理
        val otherMaterial = port?.runCatching { hasBlockingMaterial() }?.getOrDefault(true) ?: false
        return GlassesPhotoGate(
            facts.connected,
            GenerationController.isRunning() &&
                GenerationController.activeOwner() == GenerationController.Owner.GLASSES_SINGLE,
            facts.transferring,
            port != null,
            port?.runCatching { queueSize() }?.getOrDefault(0) ?: 0,
            port?.runCatching { capacity() }?.getOrDefault(0) ?: 0,
            otherMaterial,
            photos.isBusy(),
            singleMode || otherMaterial,
        )
    }

    private fun queuePort(): GlassesQueuePort? =
        (context as? CUSO4Application)?.glassesQueuePort

    // ===== 语音 / 音频 / 保活 =====

    /** 开启语音输入、音频流与前台保活 */
    private fun startVoiceAndAudio() {
        val port = voice
        if (port == null) {
            diag.log("VOICE", "no port (unit-test wiring); skip")
            return
        }
        if (!prefs.listenEnabled) {
            diag.log("VOICE", "listen disabled by privacy switch")
            return
        }
        port.setEnabled(true)
        port.start()
        // A missing sessionIo counts as a failed audio start and leads to the mic-unavailable
        // notice below.
        val okAudio = sessionIo?.startAudio { bytes -> port.onAudio(bytes) } ?: false
        diag.log("VOICE", "audio stream start ok=$okAudio")
        val serviceOk = startForegroundService()
        publishVoice()
        publishKeepAlive()
        if (!okAudio) {
            notice(R.string.glasses_notice_mic_unavailable, devDetail = "audio stream start failed")
        }
        // bgHintShown limits the background warnings to one per controller. Nothing here resets
        // it, so a later session shows neither hint again.
        if (!serviceOk && !bgHintShown) {
            bgHintShown = true
            notice(R.string.glasses_notice_bg_limited, devDetail = "foreground service start failed")
        } else if (serviceOk &&
            !keepAliveSnapshot().batteryUnrestricted && !bgHintShown
        ) {
            bgHintShown = true
            notice(R.string.glasses_notice_bg_hint, devDetail = "battery optimization not ignored")
        }
    }

    private fun stopVoiceAndAudio() {
        sessionIo?.stopAudio()
        voice?.stop()
        // Cancels a pending confirm reset so it cannot fire after listening has stopped. The reset
        // is then applied at once.
        mainHandler.removeCallbacks(voiceConfirmTimer)
        voiceCommands?.reset()
        voicePhotoDone = null
        stopForegroundService()
        publishVoice()
        publishKeepAlive()
        diag.log("VOICE", "listen stopped")
    }

    private fun startForegroundService(): Boolean {
        val k = keepAlive ?: return false
        // An exception from startService counts as failure, the same as a false result.
        val ok = runCatching { k.startService() }.getOrDefault(false)
        diag.log("KEEPALIVE", "start service ok=$ok")
        return ok
    }

    private fun stopForegroundService() {
        // Stop failures are swallowed so teardown always continues.
        runCatching { keepAlive?.stopService() }
    }

    private fun publishVoice(status: GlassesVoiceStatus? = null) {
        _voice.value = status ?: voice?.status() ?: GlassesVoiceStatus(prefs.listenEnabled)
    }

    private fun publishKeepAlive() {
        _keepAlive.value = keepAlive?.status() ?: GlassesKeepAliveStatus()
    }

    // ===== 休眠 =====

    private fun resetSleep() {
        mainHandler.removeCallbacks(sleepTimer)
        // Cancels both timers without rescheduling. The caller must schedule the idle timer again
        // if it is needed.
        mainHandler.removeCallbacks(noticeTimer)
        sleep = SleepState(lastActivityMs = nowMs())
    }

    private fun markActivity() {
        val r = SleepMachine.reduce(sleep, SleepEvent.Activity, nowMs(), prefs.autoSleep)
        sleep = r.state
        scheduleSleepTimer()
    }

    private fun scheduleSleepTimer() {
        // Any pending timer is removed first, so at most one sleep timer is queued, even when the
        // guards below return early.
        mainHandler.removeCallbacks(sleepTimer)
        if (phase != GlassesPhase.STARTED) return
        if (sleep.phase != SleepPhase.AWAKE) return
        if (!prefs.autoSleep) return
        // 空闲 10 秒后触发
        val delay = (sleep.lastActivityMs + 10_000L - nowMs()).coerceAtLeast(0)
        // Worked example: lastActivityMs = 1000 and now = 4000 give delay = 7000. If 10 s have
        // already passed, the delay is clamped to 0 and the timer fires on the next loop.
        diag.log("SLEEP", "schedule idle timer delay=$delay")
        mainHandler.postDelayed(sleepTimer, delay)
    }

    private fun onSleepTimer() {
        if (phase != GlassesPhase.STARTED) return
        val idle = nowMs() - sleep.lastActivityMs
        diag.log("SLEEP", "idle timer fired idleMs=$idle phase=${sleep.phase}")
        advanceSleep(SleepEvent.Tick)
        // The timer is re-armed only while still awake. A Tick that moves the sleep phase on stops
        // the polling.
        if (sleep.phase == SleepPhase.AWAKE) scheduleSleepTimer()
    }

    private fun scheduleNoticeTimer() {
        mainHandler.removeCallbacks(noticeTimer)
        if (sleep.phase != SleepPhase.NOTICE_INTERRUPT) return
        val delay = (sleep.noticeUntilMs - nowMs()).coerceAtLeast(0)
        mainHandler.postDelayed(noticeTimer, delay)
    }

    private fun onNoticeTimer() {
        // The timer may fire after a disconnect. This guard keeps it from advancing sleep state
        // outside STARTED.
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.NoticeExpired)
    }

}

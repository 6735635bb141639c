package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.service.GenerationController
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.ISessionLifecycleCbk
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.TerminatingReason
import java.io.File
import kotlin.collections.ArrayDeque

class GlassesSessionController(
    private val context: Context,
    internal val auth: GlassesAuthPort,
    internal val diag: GlassesDiag,
    private val permissions: GlassesPermissions,
    internal val renderer: GlassesScreenRenderer = GlassesScreenRenderer(diag, context),
    internal val input: GlassesInputRouter = GlassesInputRouter(diag),
    internal val photos: GlassesPhotoSource = GlassesPhotoSource(context, diag),
    private val aggregator: GlassesStatusAggregator? = null,
    private val prefs: GlassesPrefs = GlassesPrefs(context),
    private val actions: GlassesDeviceActions? = null,
    internal val voice: GlassesVoicePort? = null,
    internal val sessionIo: GlassesSessionIo? = null,
    internal val keepAlive: GlassesKeepAlivePort? = null,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) {

    private val _status = MutableLiveData(GlassesStatus(updatedAtMs = nowMs()))
    val status: LiveData<GlassesStatus> = _status

    /** 一次性短提示。*/
    private val _notice = MutableLiveData<GlassesNotice?>()
    val notice: LiveData<GlassesNotice?> = _notice

    /** 眼镜端语音命令状态。*/
    private val _voice = MutableLiveData(GlassesVoiceStatus())
    val voiceStatus: LiveData<GlassesVoiceStatus> = _voice

    /** keep-alive 状态。*/
    private val _keepAlive = MutableLiveData(GlassesKeepAliveStatus())
    val keepAliveStatus: LiveData<GlassesKeepAliveStatus> = _keepAlive

    // The sleep state starts as if the glasses had just woken at construction time.
    private var sleep = SleepState(lastWakeAtMs = nowMs())
    @Volatile private var phase = GlassesPhase.IDLE
    private var sinceMs = nowMs()
    private var lastPausedReason: PausedReason? = null
    private var lastError: SessionErrorCode? = null
    private var closeReason: CloseReason? = null
    private var session: CxrSession? = null

    private var debugSummary: GlassesDeviceSummary? = null
    private var debugFacts: GlassesFacts? = null
    private var debugFileStatus: GlassesFileStatus? = null
    private var debugModeOverride: GlassesCaptureMode? = null
    private var debugSwitchAllowed: Boolean? = null
    private var probeScheduled = false

    private var lastNotice: GlassesNotice? = null
    private var lastScreenId: String? = null
    private var lastShotIndex: Int = 0
    private var noticeUntilMs: Long = 0L
    private var noticeReturnScreen: GlassesScreen? = null
    private var noticeScreenShownAtMs: Long = 0L
    private var autoNoticeScreen = false
    private var autoCaptureOnStart = false
    private var bgHintShown = false
    private var lowBatteryNotified = false
    private var blocker: GlassesBlocker? = null
    private var lastUserInputMs: Long = 0L
    private var switchEntryCount = 0

    private val directory = GlassesDeviceDirectory()
    private val screenHistory = ArrayDeque<GlassesScreen>()
    private val wakeReducer = GlassesInputReducer()
    private val wakeTimer = Runnable { onWakeTimer() }
    private val sleepTimer = Runnable { onSleepTimer() }
    private val noticeTimer = Runnable { onNoticeTimer() }

    private var noticeScreenTtlMs: Long = NOTICE_SCREEN_TTL_MS

    internal val singlePhoto = GlassesSinglePhotoStore()
    // A value of 0 means no single-photo run is awaiting its generation outcome.
    private var singleRunId: Int = 0
    @Volatile private var voiceCommandSink: ((String) -> Boolean)? = null
    private var voiceCommands: VoiceCommandCenter? = null

    // A value of 0 means no run is armed for auto-send.
    private var autoSendRunId: Int = 0
    private var autoSender: GlassesAutoSender? = null
    internal var lastAutoSendResult: GlassesAutoSendResult? = null
        private set

    internal var lastVoiceGeneratePrompt: VoicePrompt = VoicePrompt.FAIL_GENERIC
        private set

    private val autoGenPending = GlassesAutoGenPending()
    private var lastAutoGenAction: String = "-"

    // 生成结果回流：单图结算、最新图登记、就绪提示与自动发送。
    private val generationResultObserver = Observer<GenerationController.Outcome?> { outcome ->
        if (outcome == null) return@Observer
        val result = outcome.result
        val app = context as? CUSO4Application
        // 只认本 controller 当次单图拍摄的 runId。
        val singleCompleted = outcome.owner == GenerationController.Owner.GLASSES_SINGLE &&
            singleRunId != 0 && outcome.runId == singleRunId
        if (singleCompleted) {
            // The runId is cleared before the result is checked, so a later outcome with the same
            // runId is not settled twice.
            singleRunId = 0  // 单图意图至此结束(成功/失败都结算)
            val file = result?.file
            // Success alone is not enough. The file must be a regular, non-empty file, or the
            // outcome is settled as a failure in the branch below.
            if (result != null && result.success && file != null && file.isFile && file.length() > 0L) {
                app?.keepOnlyGenerated(file)
                singlePhoto.markGenerated()
                diag.log("PHOTO", "single generation ok ${file.name} ${file.length()}B")
            } else if (result != null) {
                // 单图生成失败：丢弃暂存并提示。
                singlePhoto.discard()
                lastVoiceGeneratePrompt = VoicePrompt.FAIL_GENERATE
                notice(R.string.glasses_notice_generate_failed, "single generation failed")
                diag.log("PHOTO",
                    "single generation failed: ${result.error ?: "unknown"}")
            }
        }
        // The auto-send arm is cleared as soon as it matches, even when the result is null or
        // failed, so one run can trigger auto-send at most once.
        val autoArmed = GlassesAutoSendTrigger.isArmed(outcome.owner, outcome.runId, singleCompleted, autoSendRunId)
        if (autoArmed) autoSendRunId = 0
        // A null result returns without onGenerationFlowFinished. Only outcomes that carry a
        // result close the flow.
        if (result == null) return@Observer
        if (!result.success) {
            onGenerationFlowFinished()
            return@Observer
        }
        val generated = result.file ?: run {
            onGenerationFlowFinished()
            return@Observer
        }
        if (generated.isFile && generated.length() > 0L) {
            // 登记为最新生成图；有应用实例却登记失败时直接结束流程。
            val duplicated = app?.glassesLatestCu?.onGenerated(generated, sourceOf(outcome.owner))
            // If context is not CUSO4Application, duplicated is also null, but app is null too, so
            // the ready notice still goes out.
            if (app != null && duplicated == null) {
                onGenerationFlowFinished()
                return@Observer
            }
            // With auto-send on, the auto-sending notice replaces the ready notice.
            if (autoArmed && prefs.autoSend) {
                notice(R.string.glasses_notice_auto_sending, "autoSend=start")
                maybeAutoSend(generated)
            } else {
                lastNotice = GlassesNotice(R.string.glasses_notice_generated_ready)
                // The notice expires NOTICE_TTL_MS after now, for example at 13000 when now is
                // 10000.
                noticeUntilMs = nowMs() + NOTICE_TTL_MS
                // The notice screen is only pushed while the session is STARTED. In any other
                // phase the notice reaches observers through LiveData only.
                if (phase == GlassesPhase.STARTED) {
                    showNoticeScreenFor(R.string.glasses_notice_generated_ready)
                }
                _notice.postValue(lastNotice)
                post { renderNow(full = false) }
                if (autoArmed) maybeAutoSend(generated)
            }
            onGenerationFlowFinished()
        } else {
            onGenerationFlowFinished()
        }
    }

    // All post calls go through this handler, so their work runs on the main looper in posting
    // order.
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val deviceFactsListener: () -> Unit = { post { renderNow(full = false) } }

    // 会话运行期间每秒刷新一次。
    private val renderTick = object : Runnable {
        // The tick stops rescheduling itself once the phase leaves STARTED, so restarting the
        // session must post it again.
        override fun run() {
            if (phase != GlassesPhase.STARTED) return
            onRenderTick()
            renderNow(false)
            // Rescheduling happens after the render, so ticks are spaced at least RENDER_TICK_MS
            // (1000 ms) apart, plus the render time.
            mainHandler.postDelayed(this, RENDER_TICK_MS)
        }
    }

    init {
        // Photo callbacks are not posted, so they run on whatever thread photos invokes them from.
        // Input callbacks hop to the main thread.
        photos.onPhoto = { photo -> handlePhoto(photo) }
        photos.onFailure = { failure -> handlePhotoFailure(failure) }
        input.onWake = { post { handleInputWake() } }
        input.onInterrupt = { interrupted -> post { handleInterrupt(interrupted) } }
    }

    private var manualScreen: GlassesScreen? = null
    private var shotCount = 0
    private var devFlow = false
    private var pendingDump = false
    private var dumpScheduled = false
    private var lastGesture: String? = null
    private var lastVoiceResult: String? = null
    private var lastVoiceIntent: String? = null
    private var lastVoicePlan: String? = null
    // 语音回调统一切到主线程处理。
    private val voiceListener: GlassesVoicePort.Listener = object : GlassesVoicePort.Listener {
        override fun onWake() { post { handleVoiceWake() } }
        override fun onCommand(text: String, decodeMs: Long) { post { handleVoiceCommand(text, decodeMs) } }
        override fun onCommandFailed(failure: VoiceCommandFailure) {
            post { handleVoiceCommandFailed(failure) }
        }
        override fun onStateChanged(status: GlassesVoiceStatus) {
            post { publishVoice(status) }
        }
    }
    private var lastVoiceCapturePrompt: VoicePrompt = VoicePrompt.FAIL_CAPTURE
    private var voicePhotoDone: ((Boolean) -> Unit)? = null
    private val voiceConfirmTimer = Runnable {
        voiceCommands?.confirmTimeout()
    }
    private var generationObserved = false

    // 会话生命周期回调统一切到主线程处理。
    private val lifecycleCallback = object : ISessionLifecycleCbk {
        override fun onSessionStarted() { post { handleStarted() } }
        override fun onSessionPaused(reason: PausedReason) { post { handlePaused(reason) } }
        override fun onSessionResumed() { post { handleResumed() } }
        override fun onSessionTerminating(reason: TerminatingReason, gracePeriodMs: Long) {
            post { handleTerminating(reason, gracePeriodMs) }
        }
        override fun onSessionClosed(reason: CloseReason) { post { handleClosed(reason) } }
        override fun onConnectResult(success: Boolean, errorCode: SessionErrorCode?) {
            post { handleConnectResult(success, errorCode) }
        }
    }

    companion object {
        private const val AUTO_CAPTURE_DELAY_MS = 1500L
        private const val DEBUG_SECOND_WAKE_DELAY_MS = 90L
        private const val DUMP_DELAY_MS = 700L
        private const val IDLE_RETURN_ROOT_MS = 8000L
        private const val NOTICE_SCREEN_TTL_MS = 3000L
        private const val NOTICE_TTL_MS = 3000L
        private const val PROBE_DELAY_MS = 500L
        private const val RENDER_TICK_MS = 1000L
        /**
         * This is a public request code shared with the permission flow. It must stay below 65536
         * to fit Android's 16-bit request code range, and here 27649 does.
         */
        const val REQUEST_BT_PERMISSIONS = 27649
        private const val SECOND_PHOTO_DELAY_MS = 1500L
        private const val SLEEP_BRIGHTNESS = 0
        private const val TERMINATING_GRACE_MS = 5000L
        private const val VOICE_ASK_TTL_MS = 5000L
        private const val VOICE_CONFIRM_TTL_MS = 10000L
    }
}

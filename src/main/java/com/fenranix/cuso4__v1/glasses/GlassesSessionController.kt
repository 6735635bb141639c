/*
 * Runs one glasses session from start to finish. It checks the connect gates and authorizes the
 * user, creates the SDK session, and reacts to that session's lifecycle callbacks. While the
 * session is started it renders screens, turns key gestures and voice commands into actions,
 * captures photos into the app queue, starts and watches image generation, and runs an idle sleep
 * cycle. SDK, voice, input and auth callbacks all pass through post() onto the main looper, and
 * the session phase changes only in transition() and release(). Generation outcomes come back
 * through a forever observer that settles single-photo runs, registers the newest file and may
 * trigger auto-send or a deferred auto generation.
 */
package com.fenranix.cuso4__v1.glasses

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.extension.ExtGlassesVoicePort
import com.fenranix.cuso4__v1.glasses.voice.AppVoiceCommandHost
import com.fenranix.cuso4__v1.glasses.voice.DeviceRef
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.glasses.voice.VoiceReply
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.ui.device.PairedState
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.qualerix.cxr.session.AiInterceptMode
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.GlassPermission
import com.qualerix.cxr.session.ISessionLifecycleCbk
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionConfig
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.SessionTimeouts
import com.qualerix.cxr.session.SessionType
import com.qualerix.cxr.session.TerminatingReason
import java.io.Closeable
import java.io.File
import kotlin.collections.ArrayDeque

/**
 * Every collaborator is a constructor parameter. Renderer, input router, photo source and prefs
 * default to real instances built from context and diag. Aggregator, actions, voice, sessionIo and
 * keepAlive may be null, and each use of them falls back to empty facts, a failed action, no audio
 * or a default status. nowMs defaults to elapsedRealtime, a monotonic clock, so every timestamp
 * field below is compared on the same time base and can be replaced by the caller.
 */
class GlassesSessionController(
    internal val context: Context,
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

    // publish() replaces this value whole each time. It uses setValue, so publish() has to run on
    // the main thread. sinceMs starts at construction time and then marks when the current phase
    // was entered.
    private val _status = MutableLiveData(GlassesStatus(sinceMs = nowMs()))
    val status: LiveData<GlassesStatus> = _status

    /** 一次性短提示。*/
    private val _notice = MutableLiveData<GlassesNotice?>()
    // Filled with postValue from every notice path. onNoticeShown sets it back to null, so an
    // observer that attaches again does not show the same notice a second time.
    val notice: LiveData<GlassesNotice?> = _notice

    /** 眼镜端语音命令状态。*/
    private val _voice = MutableLiveData(GlassesVoiceStatus())
    // publishVoice updates it, either with the status the listener pushed or by polling the port.
    // Without a port it falls back to a status that carries only the listen preference.
    val voiceStatus: LiveData<GlassesVoiceStatus> = _voice

    /** keep-alive 状态。*/
    private val _keepAlive = MutableLiveData(GlassesKeepAliveStatus())
    // Refreshed after listen changes, after voice starts or stops, and on every render tick.
    // Without a keep-alive port it holds a default status.
    val keepAliveStatus: LiveData<GlassesKeepAliveStatus> = _keepAlive

    // Current sleep state. Only SleepMachine.reduce results and resetSleep replace it. Its
    // lastActivityMs sets the delay of the idle timer.
    private var sleep = SleepState(lastActivityMs = nowMs())
    // Marked volatile so phase() and the guard checks read the latest value even off the main
    // thread. Writes happen only in transition() and release().
    @Volatile private var phase = GlassesPhase.IDLE
    private var sinceMs = nowMs()
    // These three fields feed publish() and the developer detail text. connect clears all three
    // before authorizing, and handleStarted clears the error and the pause reason again.
    private var lastPausedReason: PausedReason? = null
    private var lastError: SessionErrorCode? = null
    private var closeReason: CloseReason? = null
    // The live SDK session. It is set once create() succeeds and cleared on a failed start, on the
    // close callback and on release. handleStarted ignores a start callback while it is null.
    private var session: CxrSession? = null

    // Debug fixtures that take precedence over real data. snapshotSummary prefers debugSummary,
    // snapshotFacts lays debugFacts and debugFileStatus over the real facts, captureMode prefers
    // debugModeOverride, and confirmSwitchDevice prefers debugSwitchAllowed over the prefs toggle.
    // release clears all of them.
    private var debugSummary: GlassesDeviceSummary? = null
    private var debugFacts: GlassesFacts? = null
    private var debugFileStatus: GlassesFileStatus? = null
    private var debugModeOverride: GlassesCaptureMode? = null
    private var debugSwitchAllowed: Boolean? = null
    // Set once a dev-flow probe is queued, so scheduleProbe queues at most one until startDevFlow
    // or release resets it.
    private var probeScheduled = false

    // The notice text shown inside the frame until noticeUntilMs. renderNow drops it on the first
    // render at or after that deadline.
    private var lastNotice: GlassesNotice? = null
    private var lastScreenId: String? = null
    private var lastShotIndex: Int = 0
    private var noticeUntilMs: Long = 0L
    // The screen that the auto notice page covered, restored when the page expires or is
    // dismissed. It is captured only when no auto notice page is already open, so stacked notices
    // still return to the first covered screen.
    private var noticeReturnScreen: GlassesScreen? = null
    // The time the auto notice page appeared. renderNow compares it with noticeScreenTtlMs to
    // expire the page.
    private var noticeScreenShownAtMs: Long = 0L
    // True while manualScreen is an automatically shown notice page rather than a screen the user
    // chose. pushScreen refuses to stack on it, and back or interrupt closes it.
    private var autoNoticeScreen = false
    // Set by startDevFlow. handleStarted consumes it once to take a delayed first photo.
    private var autoCaptureOnStart = false
    // Makes sure the background-limit or battery-optimization hint appears at most once per
    // started session. It is reset on start and on release.
    private var bgHintShown = false
    // Latched once the low-battery notice has been shown, so renderNow shows it only once per
    // low-battery episode. It clears when the battery is no longer low.
    private var lowBatteryNotified = false
    // The reason the session cannot go on, published in status. It is null when nothing blocks.
    private var blocker: GlassesBlocker? = null
    // The time of the last user action on the glasses. renderNow sends a manual screen back to
    // auto once IDLE_RETURN_ROOT_MS pass without input.
    private var lastUserInputMs: Long = 0L
    // Counts how often the switch screen has been opened since the last reset. openSwitchScreen
    // uses it to start the highlight one row further on each entry.
    private var switchEntryCount = 0

    private val directory = GlassesDeviceDirectory()
    // Back stack of earlier manual screens. A null entry stands for the auto screen.
    private val screenHistory = ArrayDeque<GlassesScreen?>()
    // Turns raw AI-key presses and timer ticks into gesture steps. It is reset whenever a press
    // sequence must not continue: a phase change, a wake from sleep, an interrupt, start or
    // release.
    private val wakeReducer = GlassesInputReducer()
    // The runnables are held in fields so removeCallbacks can cancel the exact instance that was
    // posted earlier.
    private val wakeTimer = Runnable { onWakeTimer() }
    private val sleepTimer = Runnable { onSleepTimer() }
    private val noticeTimer = Runnable { onNoticeTimer() }

    // Lifetime of the current auto notice page. showNoticeScreenFor sets it for each notice, and
    // closing or expiring the page restores the default.
    private var noticeScreenTtlMs: Long = NOTICE_SCREEN_TTL_MS

    // Holds the single-mode photo that is waiting for generation.
    internal val singlePhoto = GlassesSinglePhotoStore()
    // The runId of the single generation this controller started. 0 means none is in flight, and
    // the observer settles only an outcome whose runId matches it.
    private var singleRunId: Int = 0
    @Volatile private var voiceCommandSink: ((String) -> Boolean)? = null
    private var voiceCommands: VoiceCommandCenter? = null

    // The runId armed for auto-send, set by armAutoSendForCurrentGeneration or
    // startMultiGenerationNow. It is cleared when an outcome consumes it or when the observer
    // stops. 0 means nothing is armed.
    private var autoSendRunId: Int = 0
    private var autoSender: GlassesAutoSender? = null
    internal var lastAutoSendResult: GlassesAutoSendResult? = null
        private set

    // The last reason a single generation could not start or failed, kept for the voice layer to
    // speak.
    internal var lastVoiceGeneratePrompt: VoicePrompt = VoicePrompt.FAIL_GENERIC
        private set

    // Remembers an auto generation that had to wait for a running one. onGenerationFlowFinished
    // consults it when a generation ends.
    private val autoGenPending = GlassesAutoGenPending()
    // A short tag for the last auto-generation decision, written into reports only.
    private var lastAutoGenAction: String = "-"

    // 生成结果回流：单图结算、最新图登记、就绪提示与自动发送。
    private val generationResultObserver = Observer<GenerationController.Outcome?> { outcome ->
        if (outcome == null) return@Observer
        // result can still be null here. In that case a matching single run is still settled and
        // the auto-send arm is still checked, but nothing about the file is handled.
        val result = outcome.result
        // Non-null only when the application object is CUSO4Application. Otherwise keeping,
        // trimming and registering generated files are all skipped.
        val app = context as? CUSO4Application
        // 只认本 controller 当次单图拍摄的 runId。
        val singleCompleted = outcome.owner == GenerationController.Owner.GLASSES_SINGLE &&
            singleRunId != 0 && outcome.runId == singleRunId
        // Success needs an existing, non-empty file. Only that file is then kept as generated and
        // the store is marked. A non-null result that failed or has no usable file discards the
        // staged photo and shows the failure notice. A null result settles nothing, but
        // singleRunId is still cleared.
        if (singleCompleted) {
            singleRunId = 0  // 单图意图至此结束(成功/失败都结算)
            val file = result?.file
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
        // Decides from the owner, the runId, the single-run match and the armed runId whether this
        // outcome should trigger auto-send. A used arm is reset to 0 so a later outcome cannot
        // send again.
        val autoArmed = GlassesAutoSendTrigger.isArmed(outcome.owner, outcome.runId, singleCompleted, autoSendRunId)
        if (autoArmed) autoSendRunId = 0
        if (result == null) return@Observer
        // Every early exit below still calls onGenerationFlowFinished, so a deferred auto
        // generation gets a chance to resume.
        if (!result.success) {
            onGenerationFlowFinished()
            return@Observer
        }
        val generated = result.file ?: run {
            onGenerationFlowFinished()
            return@Observer
        }
        // Only a regular, non-empty file counts as a generated result. A missing or empty file
        // only finishes the flow.
        if (generated.isFile && generated.length() > 0L) {
            // 登记为最新生成图；有应用实例却登记失败时直接结束流程。
            val duplicated = app?.glassesLatestCu?.onGenerated(generated, sourceOf(outcome.owner))
            // When an app instance exists, a null return from onGenerated stops here with no
            // notice and no auto-send. Without an app the registration step is skipped.
            if (app != null && duplicated == null) {
                onGenerationFlowFinished()
                return@Observer
            }
            // When auto-send is armed and enabled, the sending notice takes the place of the ready
            // notice. Otherwise the ready notice is set directly, a notice page opens only while
            // started, and an armed run still goes through maybeAutoSend.
            if (autoArmed && prefs.autoSend) {
                notice(R.string.glasses_notice_auto_sending, "autoSend=start")
                maybeAutoSend(generated)
            } else {
                lastNotice = GlassesNotice(R.string.glasses_notice_generated_ready)
                noticeUntilMs = nowMs() + NOTICE_TTL_MS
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

    // Created lazily on the main looper. Every timer, tick and posted callback in this class uses
    // it, so removeCallbacks on this handler cancels them.
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Installed as GlassesDeviceFacts.listener while started or resumed. Each device-facts push
    // triggers a partial re-render on the main thread.
    private val deviceFactsListener: () -> Unit = { post { renderNow(full = false) } }

    // 会话运行期间每秒刷新一次。
    private val renderTick = object : Runnable {
        // It stops rescheduling as soon as the phase leaves STARTED, so the loop ends on pause or
        // close even without stopRenderTick. While started it advances sleep and voice timeouts,
        // renders a partial frame, and posts itself again RENDER_TICK_MS later.
        override fun run() {
            if (phase != GlassesPhase.STARTED) return
            onRenderTick()
            renderNow(false)
            mainHandler.postDelayed(this, RENDER_TICK_MS)
        }
    }

    // Wires the collaborator callbacks once per controller. Key and interrupt events are posted to
    // the main thread. Photo results and failures call their handlers directly, on whatever thread
    // the photo source uses.
    init {
        photos.onPhoto = { photo -> handlePhoto(photo) }
        photos.onFailure = { failure -> handlePhotoFailure(failure) }
        input.onWake = { post { handleWake() } }
        input.onInterrupt = { interrupted -> post { handleInterrupt(interrupted) } }
    }

    // The screen chosen by the user or by a notice. When it is null, GlassesScreenSelector picks
    // the automatic screen from the current facts.
    private var manualScreen: GlassesScreen? = null
    // Counts the photos received since the session started. lastShotIndex copies it for rendering.
    private var shotCount = 0
    // Enables the probe after a photo and the second verification photo. Only startDevFlow sets
    // it.
    private var devFlow = false
    // A requested screen dump waiting for the next render. scheduleDump consumes it.
    private var pendingDump = false
    // Prevents more than one dump callback from being posted at a time.
    private var dumpScheduled = false
    // The last gesture and the voice-pipeline fields below are kept only for writeReport.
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
    // Reset to FAIL_CAPTURE at each voice capture request. The gate, append or photo-failure paths
    // then overwrite it with the actual reason.
    internal var lastVoiceCapturePrompt: VoicePrompt = VoicePrompt.FAIL_CAPTURE
        private set
    // Callback of a pending voice-triggered capture. Non-null means one is in flight.
    // finishVoicePhoto clears it before calling it, so it fires at most once.
    private var voicePhotoDone: ((Boolean) -> Unit)? = null
    // Fires at a Confirm reply's deadline so the command center can report its timeout.
    private val voiceConfirmTimer = Runnable { onVoiceConfirmTimer() }
    // Keeps observeForever and removeObserver paired, so neither runs twice in a row.
    private var generationObserved = false

    // 会话生命周期回调统一切到主线程处理。
    private val lifecycleCallback = object : ISessionLifecycleCbk {
        // Added to each new session in startSession and removed from it on a failed start.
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

    // Outside STARTED, any pending auto generation is dropped. Otherwise the pending store
    // decides, using the autoGen preference, whether some kind should resume. If so, that kind
    // runs on a later turn of the main loop, after the observer callback has returned.
    private fun onGenerationFlowFinished() {
        if (phase != GlassesPhase.STARTED) {
            autoGenPending.clear()
            return
        }
        val kind = autoGenPending.onGenerationFinished(prefs.autoGen) ?: return
        lastAutoGenAction = "resume:${kind.name}"
        diag.log("AUTOGEN", "generation finished; resume pending=${kind.name}")
        mainHandler.post { runPendingAutoGen(kind) }
    }

    // Checks phase and autoGen again, because either may have changed since the call was posted.
    // If another generation is running, the kind is deferred again. The same happens when a single
    // start is refused as already running, or a multi start fails while a generation runs, so the
    // request waits for the next finish instead of being lost.
    private fun runPendingAutoGen(kind: GlassesAutoGenKind) {
        if (phase != GlassesPhase.STARTED || !prefs.autoGen) {
            lastAutoGenAction = "drop:${kind.name}"
            diag.log("AUTOGEN", "pending dropped phase=$phase autoGen=${prefs.autoGen}")
            autoGenPending.clear()
            return
        }
        if (GenerationController.isRunning()) {
            autoGenPending.defer(kind)
            lastAutoGenAction = "defer:${kind.name}"
            diag.log("AUTOGEN", "pending deferred owner=${GenerationController.activeOwner()}")
            return
        }
        when (kind) {
            GlassesAutoGenKind.SINGLE -> {
                val start = startSingleGeneration()
                if (start is GlassesSingleStart.Denied &&
                    start.prompt == VoicePrompt.FAIL_ALREADY_RUNNING
                ) {
                    autoGenPending.defer(kind)
                }
            }
            GlassesAutoGenKind.MULTI -> {
                val started = startMultiGenerationNow()
                if (!started && GenerationController.isRunning()) autoGenPending.defer(kind)
            }
        }
    }

    // Reports NOT_READY when not started and NOT_WIRED when no sender is attached. Otherwise it
    // builds a one-shot coordinator. Its enabled check reads prefs.autoSend at call time, and its
    // result reaches onAutoSendResult together with the file for logging.
    private fun maybeAutoSend(cuFile: File) {
        if (phase != GlassesPhase.STARTED) {
            onAutoSendResult(GlassesAutoSendResult.NOT_READY, cuFile)
            return
        }
        val sender = autoSender
        if (sender == null) {
            onAutoSendResult(GlassesAutoSendResult.NOT_WIRED, cuFile)
            return
        }
        GlassesAutoSendCoordinator(
            enabled = { prefs.autoSend },
            send = { cb -> sender.send(cb) },
            onResult = { result -> onAutoSendResult(result, cuFile) },
        ).onGenerationFinished(success = true, file = cuFile)
    }

    // Records the result for later reading and logs it. A notice is shown only when the policy
    // maps this result to a string.
    private fun onAutoSendResult(result: GlassesAutoSendResult, cuFile: File?) {
        lastAutoSendResult = result
        diag.log("AUTOSEND", "${GlassesAutoSendPolicy.logText(result)} file=${cuFile?.name ?: "-"}")
        GlassesAutoSendPolicy.noticeRes(result)?.let { notice(it, "autoSend=${result.name}") }
    }

    fun phase(): GlassesPhase = phase

    fun lastPhoto(): File? = photos.lastPhoto()

    // Once a center is attached, handleVoiceCommand sends text to it instead of the plain sink.
    // create() attaches one only inside CUSO4Application.
    internal fun attachVoiceCommands(center: VoiceCommandCenter) {
        voiceCommands = center
    }

    // Until a sender is attached, every auto-send reports NOT_WIRED.
    internal fun attachAutoSender(sender: GlassesAutoSender) {
        autoSender = sender
    }

    // Arms auto-send for the generation running now by copying its runId. It does nothing when no
    // generation runs, so an arm never points at a future run.
    internal fun armAutoSendForCurrentGeneration() {
        if (!GenerationController.isRunning()) return
        val runId = GenerationController.currentRunId()
        autoSendRunId = runId
        diag.log("AUTOSEND", "armed runId=$runId")
    }

    // Allows one voice capture at a time, so a second request while one is pending fails at once.
    // The callback fires later through finishVoicePhoto from the append or failure path. If
    // capturePhoto refuses to start, it fires right away with false.
    internal fun captureForVoice(onDone: (Boolean) -> Unit) {
        if (voicePhotoDone != null) {
            onDone(false)
            return
        }
        diag.log("VOICE", "photo mode=${captureMode().id}")
        lastVoiceCapturePrompt = VoicePrompt.FAIL_CAPTURE
        voicePhotoDone = onDone
        if (!capturePhoto()) {
            voicePhotoDone = null
            onDone(false)
        }
    }

    // The debug override wins over the stored preference. applyCaptureMode writes both, so a user
    // toggle also replaces any earlier debug override.
    fun captureMode(): GlassesCaptureMode = debugModeOverride ?: prefs.captureMode

    internal fun hasSinglePhoto(): Boolean = singlePhoto.hasPhoto()

    // Changes the mode without a notice and counts it as input for the idle-return timer.
    internal fun setCaptureModeForVoice(mode: GlassesCaptureMode) {
        applyCaptureMode(mode, false)
        lastUserInputMs = nowMs()
        diag.log("VOICE", "capture mode=${mode.id}")
    }

    // Moves the switch-screen highlight toward the spoken device. The starting row is the current
    // highlight when already on the switch screen, otherwise the connected row's index, or 0 if
    // there is none. On the switch screen it updates in place without adding history; elsewhere it
    // pushes a new switch screen. The log prints a 1-based row, so target index 1 of 3 rows shows
    // as 2/3.
    internal fun onVoiceSwitchTarget(device: DeviceRef) {
        val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled())
        if (rows.isEmpty()) {
            diag.log("VOICE", "switch highlight skipped: no paired rows")
            return
        }
        val screen = currentScreen()
        val onSwitch = screen is GlassesScreen.Switch
        val current = (screen as? GlassesScreen.Switch)?.normalizedHighlight()
            ?: directory.currentIndex(rows).coerceAtLeast(0)
        val target = GlassesSwitchHighlight.target(current, rows.size, device)
        val next = GlassesScreen.Switch(target)
        if (onSwitch) {
            manualScreen = next
            lastUserInputMs = nowMs()
            renderNow(true)
        } else {
            pushScreen(next)
        }
        diag.log("VOICE", "switch highlight=${target + 1}/${rows.size} target=${rows[target].label}")
    }

    // The policy checks first for a started phase, a staged photo and no running generation, and a
    // denial stores its spoken prompt. The method then needs the CUSO4Application context and the
    // staged file, starts the work with the GLASSES_SINGLE owner, and stores the runId so the
    // observer can recognize this run. A refused tryStart reports FAIL_ALREADY_RUNNING, which auto
    // generation treats as a reason to defer.
    internal fun startSingleGeneration(): GlassesSingleStart {
        val decision = GlassesSingleGenerationPolicy.decide(
            phase == GlassesPhase.STARTED,
            singlePhoto.hasPhoto(),
            GenerationController.isRunning(),
        )
        if (decision != GlassesSingleDecision.Start) {
            val prompt = GlassesSingleGenerationPolicy.denyPrompt(decision)
            lastVoiceGeneratePrompt = prompt
            diag.log("VOICE", "single generate denied: $decision")
            return GlassesSingleStart.Denied(prompt)
        }
        val application = context as? CUSO4Application
            ?: return GlassesSingleStart.Denied(VoicePrompt.FAIL_NOT_READY)
        val image = singlePhoto.current() ?: return GlassesSingleStart.Denied(VoicePrompt.FAIL_NO_PHOTO)
        val started = GenerationController.tryStart(
            application,
            context.getString(R.string.gen_notification_images),
            owner = GenerationController.Owner.GLASSES_SINGLE,
            work = SingleGenerationWork(this, image, application),
        )
        if (!started) {
            lastVoiceGeneratePrompt = VoicePrompt.FAIL_ALREADY_RUNNING
            diag.log("VOICE", "single generate tryStart rejected")
            return GlassesSingleStart.Denied(VoicePrompt.FAIL_ALREADY_RUNNING)
        }
        val runId = GenerationController.currentRunId()
        singleRunId = runId
        diag.log("PHOTO", "single generation start runId=$runId file=${image.name}")
        return GlassesSingleStart.Started(singleRunId)
    }

    // Sends the text straight into the command path with decodeMs 0. It runs on the caller's
    // thread and is not posted.
    internal fun debugInjectVoiceCommand(text: String) {
        diag.log("DEV", "inject voice textLen=${text.length}")
        handleVoiceCommand(text, 0L)
    }

    // Runs the auto-send path whatever the phase, unlike maybeAutoSend, which needs STARTED. A
    // failure to write the probe file is ignored.
    internal fun debugInjectAutoSend() {
        // Without a generated file, send a small probe file from the cache.
        val cuFile = (context as? CUSO4Application)?.newestGenerated()
            ?: File(context.cacheDir, "auto_send_probe.cu").also { runCatching { it.writeText("CU") } }
        diag.log("DEV", "inject autoSend probe file=${cuFile.name}")
        val sender = autoSender
        if (sender == null) {
            onAutoSendResult(GlassesAutoSendResult.NOT_WIRED, cuFile)
            return
        }
        GlassesAutoSendCoordinator(
            enabled = { prefs.autoSend },
            send = { cb -> sender.send(cb) },
            onResult = { result -> onAutoSendResult(result, cuFile) },
        ).onGenerationFinished(success = true, file = cuFile)
    }

    // Does nothing when no voice capture is pending.
    private fun finishVoicePhoto(ok: Boolean) {
        val done = voicePhotoDone ?: return
        voicePhotoDone = null
        done(ok)
    }

    // The privacy switch for voice. Setting the same value only republishes voice status. A change
    // stores the preference and tells the port. When started, it starts or stops voice, audio and
    // the foreground service. When not started, disabling still stops the keep-alive service. Each
    // change counts as sleep activity and shows an on or off notice.
    var isListenEnabled: Boolean
        get() = prefs.listenEnabled
        set(enabled) {
            if (prefs.listenEnabled == enabled) {
                publishVoice()
                return
            }
            prefs.listenEnabled = enabled
            diag.log("VOICE", "listen enabled=$enabled phase=$phase")
            voice?.setEnabled(enabled)
            if (phase == GlassesPhase.STARTED) {
                if (enabled) startVoiceAndAudio() else stopVoiceAndAudio()
            } else if (!enabled) {
                keepAlive?.stopService()
            }
            markActivity()
            publishVoice()
            publishKeepAlive()
            notice(if (enabled) R.string.glasses_notice_listen_on else R.string.glasses_notice_listen_off)
        }

    // Turning it off also drops any pending auto generation. Setting the same value only
    // re-renders.
    var isAutoGenEnabled: Boolean
        get() = prefs.autoGen
        set(enabled) {
            if (prefs.autoGen == enabled) {
                renderNow(false)
                return
            }
            prefs.autoGen = enabled
            if (!enabled) autoGenPending.clear()
            lastAutoGenAction = "switch:$enabled"
            diag.log("AUTOGEN", "autoGen=$enabled pending=${autoGenPending.pending()?.name ?: "-"}")
            renderNow(false)
        }

    // Disabling wakes the display from any sleep phase and cancels the idle and notice timers, so
    // nothing can start sleep until it is enabled again. Enabling relies on markActivity, which
    // schedules the idle timer once the preference is on.
    var isAutoSleepEnabled: Boolean
        get() = prefs.autoSleep
        set(enabled) {
            if (prefs.autoSleep == enabled) return
            prefs.autoSleep = enabled
            diag.log("SLEEP", "autoSleep=$enabled phase=${sleep.phase}")
            if (!enabled && sleep.phase != SleepPhase.AWAKE) {
                advanceSleep(SleepEvent.Wake)
            }
            if (!enabled) {
                mainHandler.removeCallbacks(sleepTimer)
                mainHandler.removeCallbacks(noticeTimer)
            }
            markActivity()
            renderNow(false)
        }

    fun sleepPhase(): SleepPhase = sleep.phase

    // Manual sleep works only while started. Otherwise a not-ready notice is shown.
    fun requestSleep() {
        if (phase != GlassesPhase.STARTED) {
            diag.log("SLEEP", "requestSleep ignored phase=$phase")
            notice(R.string.glasses_not_ready, "phase=${phase.name}")
            return
        }
        advanceSleep(SleepEvent.Enter)
    }

    fun wakeFromSleep() {
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.Wake)
    }

    // Prefers the port's live status, then the last published value, then a default.
    fun keepAliveSnapshot(): GlassesKeepAliveStatus =
        keepAlive?.status() ?: _keepAlive.value ?: GlassesKeepAliveStatus()

    // Worked out from the listen preference and whether the keep-alive service is running.
    fun listenMode(): GlassesListenMode =
        GlassesKeepAlivePolicy.listenMode(prefs.listenEnabled, keepAliveSnapshot().serviceRunning)

    // Records that the user saw the OEM reminder, then republishes keep-alive status.
    fun acknowledgeOemReminder() {
        prefs.keepAliveOemAck = true
        publishKeepAlive()
    }

    fun refreshKeepAlive() {
        publishKeepAlive()
        renderNow(false)
    }

    // Prefers the port's live status, then the last published value, then a status built from the
    // listen preference.
    fun voiceSnapshot(): GlassesVoiceStatus =
        voice?.status() ?: _voice.value ?: GlassesVoiceStatus(prefs.listenEnabled)

    // ===== 离散会话控制 =====

    fun connect(activity: Activity): GlassesStart {
        // The gates run in order: Bluetooth permissions, adapter on, the auth port's preflight,
        // then authorization, and only then startSession. The first gate that fails sets a
        // blocker, posts its notice and returns. A call while STARTING reports Connecting, and any
        // other non-idle phase reports a Failed block.
        diag.log("SESSION", "connect requested (phase=$phase)")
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
            permissions.requestBluetoothPermissions(activity, REQUEST_BT_PERMISSIONS, missingBt.toTypedArray())
            return GlassesStart.Blocked(GlassesBlocker.NeedBtPermission)
        }
        if (!permissions.isBluetoothEnabled()) {
            diag.log("PERM", "bluetooth adapter is off")
            block(GlassesBlocker.BluetoothOff, GlassesNotice(R.string.glasses_bt_off))
            return GlassesStart.Blocked(GlassesBlocker.BluetoothOff)
        }
        // A preflight error returns Failed rather than Blocked, though a generic Failed blocker is
        // still published.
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
        // Without a token, the blocker is published before asking. The outcome arrives later in
        // handleAuthOutcome on the main thread, either from the request callback or through
        // onActivityResult. If the request cannot be made at all, connect blocks with
        // NeedAuthorization.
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

    // Ignored when idle. The tick and the facts listener stop first, so nothing renders after the
    // DisconnectRequested transition. The session is closed but not cleared here; handleClosed
    // clears it along with the rest of the session state.
    fun disconnect() {
        if (phase == GlassesPhase.IDLE) return
        diag.log("SESSION", "disconnect requested (phase=$phase)")
        stopRenderTick()
        GlassesDeviceFacts.listener = null
        transition(GlassesEvent.DisconnectRequested)
        renderer.close()   // 会话开着时一定先 release 渲染,再销毁会话
        runCatching { session?.close() }
            .onFailure { diag.log("SESSION", "session.close threw: ${it.javaClass.simpleName}") }
    }

    // Dev flow: connect, take a photo AUTO_CAPTURE_DELAY_MS after start, probe the low-level view
    // after that photo, then take a second photo to check the image callback.
    fun startDevFlow(activity: Activity) {
        devFlow = true
        autoCaptureOnStart = true
        probeScheduled = false
        diag.log("DEV", "P0 dev flow: connect + auto photo + low-level probe")
        connect(activity)
    }

    // ===== 拍照采集 =====

    fun capturePhoto(): Boolean {
        // Returns whether a capture actually started. A refusal comes from the phase, the photo
        // gate policy or a busy photo source, and each sets the spoken capture prompt and a
        // notice. NOT_CONNECTED maps to its own prompt; the single-generating, transferring and
        // busy reasons map to FAIL_BUSY; anything else maps to FAIL_GENERIC.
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
        // A capture that started completes later through handlePhoto or handlePhotoFailure.
        val started = photos.capture()
        if (!started) {
            lastVoiceCapturePrompt = VoicePrompt.FAIL_BUSY
            notice(R.string.glasses_busy)
        }
        diag.log("PHOTO", "capture requested (queue=${gate.queueSize}/${gate.capacity})")
        return started
    }

    // ===== 内部：构门禁输入 =====

    private fun photoGate(): GlassesPhotoGate {
        // Builds the policy input from current facts and the queue port. A port query that throws
        // counts as blocking material and as a queue with size and capacity 0. With no port at
        // all, material is false and the sizes are 0. Single-generating is true only while the
        // running generation belongs to GLASSES_SINGLE. The last argument is true in single mode
        // or when other material blocks.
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

    // Null when the context is not CUSO4Application or the app exposes no port. Photo handling and
    // multi generation then report the app as missing.
    private fun queuePort(): GlassesQueuePort? =
        (context as? CUSO4Application)?.glassesQueuePort

    // ===== 语音 / 音频 / 保活 =====

    /** 开启语音输入、音频流与前台保活 */
    private fun startVoiceAndAudio() {
        // Needs a voice port and the listen preference. Audio bytes from the session go straight
        // to the port, then the foreground service starts and status is republished. Without a
        // sessionIo or a working stream, the mic notice appears. A failed service start, or a
        // running service without battery-optimization exemption, shows one background hint per
        // session.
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
        val okAudio = sessionIo?.startAudio { bytes -> port.onAudio(bytes) } ?: false
        diag.log("VOICE", "audio stream start ok=$okAudio")
        val serviceOk = startForegroundService()
        publishVoice()
        publishKeepAlive()
        if (!okAudio) {
            notice(R.string.glasses_notice_mic_unavailable, devDetail = "audio stream start failed")
        }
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

    // Stops voice completely: the audio stream, the recognizer, the confirm timer, the command
    // state, and any pending voice capture, whose callback is dropped without being called. It
    // also stops the foreground service. Pause, terminate, close, release and the listen switch
    // all call it.
    private fun stopVoiceAndAudio() {
        sessionIo?.stopAudio()
        voice?.stop()
        mainHandler.removeCallbacks(voiceConfirmTimer)
        voiceCommands?.reset()
        voicePhotoDone = null
        stopForegroundService()
        publishVoice()
        publishKeepAlive()
        diag.log("VOICE", "listen stopped")
    }

    // A start that throws counts as a failure. Without a keep-alive port the result is false.
    private fun startForegroundService(): Boolean {
        val k = keepAlive ?: return false
        val ok = runCatching { k.startService() }.getOrDefault(false)
        diag.log("KEEPALIVE", "start service ok=$ok")
        return ok
    }

    private fun stopForegroundService() {
        runCatching { keepAlive?.stopService() }
    }

    // Uses setValue, so it must run on the main thread. The listener's pushed status is posted
    // before it reaches here.
    private fun publishVoice(status: GlassesVoiceStatus? = null) {
        _voice.value = status ?: voice?.status() ?: GlassesVoiceStatus(prefs.listenEnabled)
    }

    private fun publishKeepAlive() {
        _keepAlive.value = keepAlive?.status() ?: GlassesKeepAliveStatus()
    }

    // ===== 休眠 =====

    private fun resetSleep() {
        // Cancels both sleep timers and returns to a fresh awake state stamped now, without
        // applying any sleep effect. Callers that need brightness back restore it themselves.
        mainHandler.removeCallbacks(sleepTimer)
        mainHandler.removeCallbacks(noticeTimer)
        sleep = SleepState(lastActivityMs = nowMs())
    }

    // Sends an Activity event to SleepMachine without the current screen, ignores the effects it
    // returns, and then reschedules the idle timer from the new lastActivityMs.
    private fun markActivity() {
        val r = SleepMachine.reduce(sleep, SleepEvent.Activity, nowMs(), prefs.autoSleep)
        sleep = r.state
        scheduleSleepTimer()
    }

    // Example: with an idle window W and the last activity 4000 ms ago, the delay is W minus 4000,
    // clamped so it is never negative. No timer is armed unless the phase is started, the display
    // is awake and auto sleep is on.
    private fun scheduleSleepTimer() {
        mainHandler.removeCallbacks(sleepTimer)
        if (phase != GlassesPhase.STARTED) return
        if (sleep.phase != SleepPhase.AWAKE) return
        if (!prefs.autoSleep) return
        // 空闲 10 秒后触发
        val delay = (sleep.lastActivityMs + SleepMachine.IDLE_TO_SLEEP_MS - nowMs()).coerceAtLeast(0)
        diag.log("SLEEP", "schedule idle timer delay=$delay")
        mainHandler.postDelayed(sleepTimer, delay)
    }

    // The Tick lets SleepMachine decide whether enough idle time has passed. If the display is
    // still awake because activity moved lastActivityMs forward, the timer is armed again for the
    // time that remains.
    private fun onSleepTimer() {
        if (phase != GlassesPhase.STARTED) return
        val idle = nowMs() - sleep.lastActivityMs
        diag.log("SLEEP", "idle timer fired idleMs=$idle phase=${sleep.phase}")
        advanceSleep(SleepEvent.Tick)
        if (sleep.phase == SleepPhase.AWAKE) scheduleSleepTimer()
    }

    // Runs only during NOTICE_INTERRUPT and fires when the interrupting notice's window ends. A
    // noticeUntilMs 5000 ms ahead gives a 5000 ms delay; one already past gives 0.
    private fun scheduleNoticeTimer() {
        mainHandler.removeCallbacks(noticeTimer)
        if (sleep.phase != SleepPhase.NOTICE_INTERRUPT) return
        val delay = (sleep.noticeUntilMs - nowMs()).coerceAtLeast(0)
        mainHandler.postDelayed(noticeTimer, delay)
    }

    // The expiry lets SleepMachine take the display back from the notice window.
    private fun onNoticeTimer() {
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.NoticeExpired)
    }

    // The one entry point that applies SleepMachine effects. Passing currentScreen lets the
    // machine remember which screen to return to on wake.
    private fun advanceSleep(event: SleepEvent) {
        val result = SleepMachine.reduce(
            sleep,
            event,
            nowMs = nowMs(),
            autoSleep = prefs.autoSleep,
            currentScreen = currentScreen()
        )
        sleep = result.state
        if (result.effects.isNotEmpty()) {
            applySleepEffects(result.effects)
        }
    }

    private fun applySleepEffects(effects: List<SleepEffect>) {
        for (effect in effects) {
            when (effect) {
                // Cancels both timers and, while started, forces the sleep screen: it stops the
                // tick, dims the display and clears any notice page before a full redraw.
                SleepEffect.ENTER_SLEEP -> {
                    mainHandler.removeCallbacks(sleepTimer)
                    mainHandler.removeCallbacks(noticeTimer)
                    if (phase == GlassesPhase.STARTED) {
                        manualScreen = GlassesScreen.Sleep
                        autoNoticeScreen = false
                        noticeReturnScreen = null
                        stopRenderTick()
                        dimBrightness()
                        // Clearing lastScreenId makes renderNow treat the next frame as a screen
                        // change.
                        lastScreenId = null
                        renderNow(full = true)
                        diag.log("SLEEP", "enter return=${sleep.returnScreen?.id ?: "auto"} screen=${GlassesScreen.Sleep.id}")
                    }
                }
                // Brightness is restored even outside STARTED. While started, it returns to the
                // screen remembered at sleep, then restarts the tick and the idle timer.
                SleepEffect.EXIT_SLEEP -> {
                    mainHandler.removeCallbacks(sleepTimer)
                    mainHandler.removeCallbacks(noticeTimer)
                    restoreBrightnessIfDimmed()
                    if (phase == GlassesPhase.STARTED) {
                        manualScreen = sleep.returnScreen
                        autoNoticeScreen = false
                        noticeReturnScreen = null
                        startRenderTick()
                        scheduleSleepTimer()
                        lastScreenId = null
                        renderNow(full = true)
                        diag.log("SLEEP", "exit -> ${manualScreen?.id ?: "auto"}")
                    }
                }
                // Lights the remembered screen and restarts the tick while the notice window runs.
                // Only the notice timer is armed, not the idle timer.
                SleepEffect.NOTICE_INTERRUPT -> {
                    if (phase == GlassesPhase.STARTED) {
                        manualScreen = sleep.returnScreen
                        restoreBrightnessIfDimmed()
                        startRenderTick()
                        scheduleNoticeTimer()
                        diag.log("SLEEP", "notice interrupt until=${sleep.noticeUntilMs}")
                    }
                }
            }
        }
    }

    // The flag is set before the write, so a repeated call does nothing, and it is rolled back if
    // the write fails. Keeping it in prefs lets restoreBrightnessIfDimmed undo it later.
    private fun dimBrightness() {
        val io = sessionIo
        if (io == null || prefs.brightnessDimmed) return
        prefs.brightnessDimmed = true
        val ok = io.setBrightness(SLEEP_BRIGHTNESS)
        if (!ok) prefs.brightnessDimmed = false
        diag.log("DISPLAY", "sleep brightness=0 ok=$ok")
    }

    // Clears the flag only when the write succeeds, so the next caller retries a failed restore.
    // It restores the stored glassesBrightness, not a value captured at dim time.
    private fun restoreBrightnessIfDimmed() {
        val io = sessionIo
        if (io == null || !prefs.brightnessDimmed) return
        val restore = prefs.glassesBrightness
        val ok = io.setBrightness(restore)
        if (ok) prefs.brightnessDimmed = false
        diag.log("DISPLAY", "restore brightness=$restore ok=$ok")
    }

    // Work done each second: a sleep Tick, a poll of the command center for a reply that is now
    // due, and a refresh of voice and keep-alive status.
    @Suppress("unused")
    private fun onRenderTick() {
        advanceSleep(SleepEvent.Tick)
        voiceCommands?.onTick(nowMs())?.let { reply ->
            handleVoiceReply(reply)
        }
        publishVoice()
        publishKeepAlive()
    }

    // Wakes the display and shows the recognizing page for its own TTL, so listening feedback is
    // visible.
    @Suppress("unused")
    private fun handleVoiceWake() {
        if (phase != GlassesPhase.STARTED) {
            diag.log("VOICE", "wake ignored phase=$phase")
            return
        }
        diag.log("VOICE", "wake sleep=${sleep.phase} screen=${currentScreen().id}")
        advanceSleep(SleepEvent.Wake)
        lastUserInputMs = nowMs()
        val text = GlassesVoiceFeedback.recognizingRes()
        showVoiceStatus(text, ttlMs = GlassesVoiceFeedback.RECOGNIZING_TTL_MS)
    }

    // Counts as activity. With a command center, any pending confirm timer is cancelled before the
    // center handles the new text, and its reply comes back through handleVoiceReply on the main
    // thread.
    @Suppress("unused")
    private fun handleVoiceCommand(text: String, decodeMs: Long) {
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.Activity)
        lastUserInputMs = nowMs()
        diag.log("VOICE", "command textLen=${text.length} decodeMs=$decodeMs")

        voiceCommands?.let { commands ->
            mainHandler.removeCallbacks(voiceConfirmTimer)
            commands.onCommand(text) { reply ->
                post { handleVoiceReply(reply) }
            }
            return
        }

        // Without a command center, fall back to the plain sink; a throwing sink counts as not executed.
        val executed = voiceCommandSink?.let { sink ->
            runCatching { sink(text) }.getOrElse { error ->
                diag.log("VOICE", "command sink threw: ${error.javaClass.simpleName}")
                false
            }
        } ?: false
        diag.log("VOICE", "command feedback executed=$executed textLen=${text.length} (P5b sink)")
        val feedbackText = if (executed) {
            GlassesVoiceFeedback.successRes(true)
        } else {
            GlassesVoiceFeedback.successRes(false)
        }
        showVoiceStatus(feedbackText, ttlMs = 3_000L)
    }

    // Replies are ignored outside STARTED. Done shows the result line unless it is silent. Ask
    // shows its prompt for VOICE_ASK_TTL_MS. Confirm shows its prompt for VOICE_CONFIRM_TTL_MS and
    // arms the confirm timer. Cancelled shows its prompt for 3000 ms. Each branch records intent
    // and result strings for reports.
    private fun handleVoiceReply(reply: VoiceReply) {
        if (phase != GlassesPhase.STARTED) return
        mainHandler.removeCallbacks(voiceConfirmTimer)
        val runtime = voiceCommands
        lastVoicePlan = runtime?.lastPlanId
        when (reply) {
            is VoiceReply.Done -> {
                val result = reply.result
                lastVoiceResult = "${result.prompt.name}:${if (result.success) "ok" else "fail"}"
                diag.log(
                    "VOICE",
                    "plan=${runtime?.lastPlanId ?: "-"} result=${result.prompt.name} success=${result.success} effective=${result.effective}"
                )
                if (!result.silent) {
                    val feedback = GlassesVoiceFeedback.resultLine(result)
                    showVoiceStatus(feedback.res, ttlMs = 3_000L, *feedback.args.toTypedArray())
                } else {
                    lastVoiceIntent = runtime?.lastPlanId
                }
            }
            is VoiceReply.Ask -> {
                lastVoiceIntent = "clarify:${reply.prompt.name}"
                lastVoiceResult = "ask:${reply.prompt.name}"
                diag.log("VOICE", "clarify=${reply.prompt.name}")
                showVoiceStatus(
                    GlassesVoiceFeedback.promptLine(reply.prompt).res,
                    ttlMs = VOICE_ASK_TTL_MS
                )
            }
            is VoiceReply.Confirm -> {
                lastVoiceIntent = runtime?.lastPlanId
                lastVoiceResult = "confirm"
                diag.log("VOICE", "confirm pending plan=${runtime?.lastPlanId ?: "-"}")
                showVoiceStatus(
                    GlassesVoiceFeedback.promptLine(reply.prompt).res,
                    ttlMs = VOICE_CONFIRM_TTL_MS
                )
                // Example: a deadline 8000 ms ahead gives an 8000 ms wait. A deadline already past
                // fires on the next turn of the loop.
                val wait = (reply.deadlineMs - nowMs()).coerceAtLeast(0L)
                mainHandler.postDelayed(voiceConfirmTimer, wait)
            }
            is VoiceReply.Cancelled -> {
                lastVoiceResult = "cancelled"
                diag.log("VOICE", "confirm cancelled/timeout")
                showVoiceStatus(
                    GlassesVoiceFeedback.promptLine(reply.prompt).res,
                    ttlMs = 3_000L
                )
            }
        }
    }

    // Asks the center about the pending confirmation at its deadline. Any reply it returns goes
    // through handleVoiceReply.
    private fun onVoiceConfirmTimer() {
        voiceCommands?.onTick(nowMs())?.let { reply ->
            handleVoiceReply(reply)
        }
    }

    // Counts as activity and shows the generic failure line for 3000 ms.
    @Suppress("unused")
    private fun handleVoiceCommandFailed(failure: VoiceCommandFailure) {
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.Activity)
        lastUserInputMs = nowMs()
        diag.log("VOICE", "command failed=${failure.name}")
        val text = GlassesVoiceFeedback.failureRes()
        showVoiceStatus(text, ttlMs = 3_000L)
    }

    // Whenever the session is started, voice feedback takes the screen, unlike notice(), which
    // first asks GlassesNoticePolicy. It ends sleep first, gives the in-frame notice and the
    // notice page the same TTL, counts as input, and forces a full render.
    private fun showVoiceStatus(@StringRes res: Int, ttlMs: Long, vararg args: Any) {
        if (phase != GlassesPhase.STARTED) return
        interruptSleepForNotice()
        val notice = GlassesNotice(res, null, args.toList())
        lastNotice = notice
        noticeUntilMs = nowMs() + ttlMs
        if (args.isEmpty()) {
            showNoticeScreenFor(res, ttlMs = ttlMs)
        } else {
            showNoticeScreenFor(res, *args, ttlMs = ttlMs)
        }
        _notice.postValue(notice)
        lastUserInputMs = nowMs()
        markActivity()
        renderNow(full = true)
    }

    // When awake this only refreshes activity. When asleep it sends NoticeShown, so SleepMachine
    // decides how the display comes out of sleep for the notice.
    private fun interruptSleepForNotice() {
        if (sleep.phase == SleepPhase.AWAKE) {
            markActivity()
        } else {
            advanceSleep(SleepEvent.NoticeShown)
        }
    }

    // An outside jump to a screen. It wakes the display if needed, replaces the manual screen, and
    // drops the back history and any notice page, so back from here returns to auto.
    fun showScreen(screen: GlassesScreen) {
        if (sleep.phase != SleepPhase.AWAKE) advanceSleep(SleepEvent.Wake)
        manualScreen = screen
        screenHistory.clear()
        autoNoticeScreen = false
        noticeReturnScreen = null
        lastUserInputMs = nowMs()
        markActivity()
        diag.log("SCREEN", "manual screen=${screen.id}")
        renderNow(full = true)
    }

    // Same reset as showScreen, but leaves the auto screen in charge.
    fun resetScreen() {
        if (sleep.phase != SleepPhase.AWAKE) advanceSleep(SleepEvent.Wake)
        manualScreen = null
        screenHistory.clear()
        autoNoticeScreen = false
        noticeReturnScreen = null
        lastUserInputMs = nowMs()
        markActivity()
        diag.log("SCREEN", "auto screen")
        renderNow(full = true)
    }

    // Reads fresh facts on every call, so the result can change between calls as device state
    // changes.
    fun currentScreen(): GlassesScreen =
        GlassesScreenSelector.current(manualScreen, snapshotFacts())

    // times is clamped to 1 or 2. Two presses are mimicked by a second press
    // DEBUG_SECOND_WAKE_DELAY_MS after the first.
    @Suppress("unused")
    internal fun debugInjectWake(times: Int) {
        val count = times.coerceIn(1, 2)
        diag.log("DEV", "inject AI key x$count")
        handleWake()
        if (count == 2) {
            mainHandler.postDelayed({ handleWake() }, DEBUG_SECOND_WAKE_DELAY_MS)
        }
    }

    // Behaves like an active interrupt coming from the glasses.
    @Suppress("unused")
    internal fun debugInjectBack() {
        diag.log("DEV", "inject AI interrupt")
        handleInterrupt(active = true)
    }

    // Overrides the prefs switch gate until a start, close or release clears it.
    internal fun setSwitchAllowedForDebug(allowed: Boolean) {
        debugSwitchAllowed = allowed
        diag.log("DEV", "allow glasses switch=$allowed")
    }

    // While asleep, any AI-key press only wakes the display and resets the press sequence. While
    // awake, the press goes to the reducer, which may wait for a follow-up press or emit a gesture
    // at once.
    private fun handleWake() {
        if (phase != GlassesPhase.STARTED) {
            wakeReducer.reset()
            return
        }
        if (sleep.phase != SleepPhase.AWAKE) {
            wakeReducer.reset()
            mainHandler.removeCallbacks(wakeTimer)
            diag.log("INPUT", "wake from sleep via AI key")
            advanceSleep(SleepEvent.Wake)
            lastUserInputMs = nowMs()
            return
        }
        markActivity()
        applyWakeStep(wakeReducer.onWake(nowMs()))
    }

    // Lets the reducer settle a press sequence whose waiting window has ended.
    private fun onWakeTimer() {
        if (phase != GlassesPhase.STARTED) {
            wakeReducer.reset()
            return
        }
        applyWakeStep(wakeReducer.onTimer(nowMs()))
    }

    // Wait re-arms the timer for delayMs. Emit cancels the timer, sends the gesture, and re-arms
    // for nextDelayMs when one is given.
    private fun applyWakeStep(step: GlassesWakeStep) {
        when (step) {
            GlassesWakeStep.Idle -> Unit
            is GlassesWakeStep.Wait -> {
                mainHandler.removeCallbacks(wakeTimer)
                mainHandler.postDelayed(wakeTimer, step.delayMs)
            }
            is GlassesWakeStep.Emit -> {
                mainHandler.removeCallbacks(wakeTimer)
                dispatchGesture(step.gesture)
                step.nextDelayMs?.let { mainHandler.postDelayed(wakeTimer, it) }
            }
        }
    }

    // Maps the gesture through the current screen's input table. Every gesture counts as input
    // before its intent runs.
    private fun dispatchGesture(gesture: GlassesGesture) {
        val screen = currentScreen()
        val intent = GlassesInputMap.intentOf(screen, gesture)
        lastUserInputMs = nowMs()
        markActivity()
        lastGesture = "${gesture.name}@${screen.id}"
        diag.log("INPUT", "gesture=${gesture.name} screen=${screen.id} intent=${intent.javaClass.simpleName}")

        when (intent) {
            GlassesIntent.WakeFromSleep -> {
                advanceSleep(SleepEvent.Wake)
            }
            GlassesIntent.Capture -> capturePhoto()
            GlassesIntent.TogglePause -> togglePauseResume()
            GlassesIntent.NextPage -> nextDevicesPage(screen)
            GlassesIntent.ShowDevices -> pushScreen(GlassesScreen.Devices(0))
            GlassesIntent.ShowSwitch -> openSwitchScreen()
            GlassesIntent.SwitchDevice -> confirmSwitchDevice()
            GlassesIntent.ToggleMode -> toggleCaptureMode()
            // Retry only redraws the frame; a connection cannot be started from the glasses.
            GlassesIntent.Retry -> {
                diag.log("INPUT", "retry render (no connect from glasses)")
                renderNow(full = true)
            }
            GlassesIntent.ShowCamera -> pushScreen(GlassesScreen.Camera)
            GlassesIntent.DismissNotice -> closeNoticeScreen()
            GlassesIntent.Back -> handleInterrupt(active = true)
        }
    }

    // Inactive interrupts are ignored. Otherwise it cancels any pending press sequence. While
    // asleep it only wakes the display. While awake it closes an auto notice page, or else pops
    // one screen and logs when already at the auto root.
    private fun handleInterrupt(active: Boolean) {
        if (!active || phase != GlassesPhase.STARTED) return
        wakeReducer.reset()
        mainHandler.removeCallbacks(wakeTimer)
        lastUserInputMs = nowMs()
        if (sleep.phase != SleepPhase.AWAKE) {
            diag.log("INPUT", "interrupt wakes sleep")
            advanceSleep(SleepEvent.Wake)
            return
        }
        markActivity()
        diag.log("INPUT", "interrupt/back screen=${currentScreen().id}")
        if (autoNoticeScreen) closeNoticeScreen()
        else if (!popScreen()) diag.log("INPUT", "back ignored (already auto root)")
    }

    /**
      * Pushes a screen. The current screen joins the back history and the frame
      * renders immediately.
      */
    private fun pushScreen(next: GlassesScreen) {
        // An open notice page never stacks other screens on top of it.
        if (autoNoticeScreen) return
        // The pushed entry may be null, meaning back returns to auto. Example: auto, then Devices,
        // then Switch leaves the history as null followed by Devices(0).
        screenHistory.addLast(manualScreen)
        manualScreen = next
        // a screen opened counts as user input
        lastUserInputMs = nowMs()
        diag.log("SCREEN", "push ${next.id} depth=${screenHistory.size}")
        renderNow(full = true)
    }

    /**
      * Pops one screen. An open notice page is closed instead; empty history returns
      * to the auto screen. Returns whether anything changed (a bare pop from auto is
      * a no-op).
      */
    private fun popScreen(): Boolean {
        if (autoNoticeScreen) {
            closeNoticeScreen()
            return true
        }
        // Example: popping from Switch with that history shows Devices(0), a second pop shows
        // auto, and a third returns false.
        val override = when {
            screenHistory.isNotEmpty() -> screenHistory.removeLast()
            manualScreen != null -> null
            else -> return false
        }
        manualScreen = override
        lastUserInputMs = nowMs()
        diag.log("SCREEN", "pop -> ${override?.id ?: "auto"} depth=${screenHistory.size}")
        renderNow(full = true)
        return true
    }

    /**
      * Closes an open notice page, restoring the screen it covered, or — for a
      * sleep-interrupt notice — sending the user back to sleep.
      */
    private fun closeNoticeScreen() {
        // During a sleep interrupt the page belongs to SleepMachine, so dismissal goes through it
        // instead of restoring noticeReturnScreen.
        if (sleep.phase == SleepPhase.NOTICE_INTERRUPT) {
            advanceSleep(SleepEvent.NoticeDismissed)
            diag.log("SCREEN", "sleep notice closed -> sleep=${sleep.phase}")
            return
        }
        autoNoticeScreen = false
        manualScreen = noticeReturnScreen
        noticeReturnScreen = null
        noticeScreenTtlMs = NOTICE_SCREEN_TTL_MS
        // explicit dismissal counts as user input
        lastUserInputMs = nowMs()
        diag.log("SCREEN", "notice closed -> ${manualScreen?.id ?: "auto"}")
        renderNow(full = true)
    }

    /**
      * Opens the device switch screen. Each entry moves the highlight one row further
      * past the current device; with no current device it starts at the first row.
      */
    private fun openSwitchScreen() {
        val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled())
        if (rows.isEmpty()) {
            notice(R.string.glasses_line_no_paired, "switch: no paired rows")
            return
        }
        switchEntryCount++
        val current = directory.currentIndex(rows)
        // Example: with 3 rows and the current device at index 1, the first entry gives (1+1)%3 =
        // 2, the second gives 0 and the third gives 1. The count resets after an accepted switch,
        // an idle return to auto, a start, a close or a release.
        val highlight = if (current < 0) 0 else (current + switchEntryCount) % rows.size
        pushScreen(GlassesScreen.Switch(highlight = highlight))
    }

    /**
      * Advances the Devices screen to its next page with wraparound; any other
      * screen is left untouched.
      */
    private fun nextDevicesPage(screen: GlassesScreen?) {
        if (screen !is GlassesScreen.Devices) return
        val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled())
        // The page count comes from the page-0 result. Example: with 3 pages, page 2 wraps to
        // (2+1)%3 = 0. With 0 or 1 pages the result is 0.
        val pageCount = directory.page(rows, page = 0).pageCount
        val next = if (pageCount <= 1) 0 else (screen.normalizedPage() + 1) % pageCount
        manualScreen = screen.copy(page = next)
        lastUserInputMs = nowMs()
        diag.log("SCREEN", "devices page=${next + 1}/$pageCount")
        renderNow(full = true)
    }

    /**
      * Sends the pause toggle. The confirmation notice is the only feedback; the
      * play state is never set optimistically here.
      */
    private fun togglePauseResume() {
        val facts = snapshotFacts()
        if (!facts.connected) {
            notice(R.string.glasses_notice_not_connected, "pause: no device")
            return
        }
        // Every state except PAUSED, including unknown ones, counts as playing, so the toggle
        // sends a pause.
        val pausing = facts.playState != GlassesPlayState.PAUSED
        // Without an actions port the send counts as failed.
        val sent = actions?.pauseResume(pause = pausing) ?: false
        diag.log("ACTION", "pauseResume pause=$pausing sent=$sent play=${facts.playState}")
        if (!sent) {
            notice(R.string.glasses_notice_action_failed, "pauseResume write failed")
            return
        }
        notice(if (pausing) R.string.glasses_notice_pause_sent else R.string.glasses_notice_resume_sent)
    }

    /**
      * Confirms the device switch on the highlighted row and, on a refused or
      * no-op pick, surfaces the matching notice.
      */
    private fun confirmSwitchDevice() {
        val switch = currentScreen() as? GlassesScreen.Switch ?: return
        val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled())
        if (rows.isEmpty()) {
            notice(R.string.glasses_line_no_paired, "switch: no rows")
            return
        }
        // coerceIn keeps the index valid for the current row list. For example, a value of 4 with
        // 3 rows selects index 2.
        val row = rows[switch.normalizedHighlight().coerceIn(0, rows.size - 1)]
        val current = snapshotSummary()
        // A row counts as current if it reports connected or its MAC matches the connected
        // device's MAC, ignoring case. Switching to it is refused with a notice.
        if (row.connected || (current.connected && row.mac.equals(current.currentMac, ignoreCase = true))) {
            notice(R.string.glasses_notice_already_current, "switch: already ${row.mac}")
            return
        }
        // The debug override wins; otherwise the prefs toggle gates switching.
        if (!(debugSwitchAllowed ?: prefs.allowGlassesSwitch)) {
            notice(R.string.glasses_notice_switch_off, "switch disabled by prefs")
            return
        }
        val accepted = actions?.switchDevice(row.mac) ?: false
        diag.log("ACTION", "switchDevice mac=${row.mac} accepted=$accepted")
        // An accepted switch resets the entry counter, so the next switch screen starts one row
        // past the new current device.
        if (accepted) {
            switchEntryCount = 0
            notice(R.string.glasses_notice_switching)
            renderNow(full = true)
        } else {
            notice(R.string.glasses_notice_switch_failed, "switch rejected")
        }
    }

    /**
      * Toggles capture mode between single and multi and announces the new mode.
      */
    private fun toggleCaptureMode() {
        val next = when (captureMode()) {
            GlassesCaptureMode.SINGLE -> GlassesCaptureMode.MULTI
            GlassesCaptureMode.MULTI -> GlassesCaptureMode.SINGLE
        }
        applyCaptureMode(next, announce = true)
        // the mode flip counts as user input
        lastUserInputMs = nowMs()
        diag.log("ACTION", "capture mode=${next.id}")
    }

    // Writes the preference and the override together, so captureMode shows the change at once
    // even if a debug override was set. Dropping pending auto generation stops a queued run of the
    // old kind from starting under the new mode.
    private fun applyCaptureMode(mode: GlassesCaptureMode, announce: Boolean) {
        prefs.captureMode = mode
        debugModeOverride = mode
        // a mode flip cancels any armed auto generation
        autoGenPending.clear()
        if (announce) {
            notice(if (mode == GlassesCaptureMode.MULTI) R.string.glasses_notice_mode_multi
                else R.string.glasses_notice_mode_single)
        }
        renderNow(full = true)
    }

    /**
      * Maps the generation-coordinator owner enum onto the source enum.
      */
    private fun sourceOf(owner: GenerationController.Owner): CuSource = when (owner) {
        GenerationController.Owner.PHONE_QUEUE -> CuSource.PHONE_QUEUE
        GenerationController.Owner.GLASSES_SINGLE -> CuSource.GLASSES_SINGLE
    }

    /**
      * Requests a screen dump: rendered and dumped now when started, otherwise
      * queued until the session starts.
      */
    fun requestScreenDump() {
        pendingDump = true
        if (phase == GlassesPhase.STARTED) {
            // The dump itself runs DUMP_DELAY_MS later through scheduleDump. A queued request is
            // picked up by the first renderNow after start.
            renderNow(full = true)
            scheduleDump()
        } else {
            diag.log("DUMP", "queued until Started (phase=$phase)")
        }
    }

    // --- debug fixtures -------------------------------------------------------
    // These overrides touch only runtime render state (facts / summary / mode /
    // screen); fixtures are never written to disk.

    /**
      * Loads the fixed device fixture: three devices, the middle one current, a
      * non-100% battery, all intentionally faked.
      */
    internal fun applyDebugScene() {
        val fixtureDevices = listOf(
            GlassesPairedDevice(1, "AA:BB:CC:00:00:42", "CUSO4_00000042", sn = 42L, state = PairedState.S2, connected = false),
            GlassesPairedDevice(2, "AA:BB:CC:00:00:18", "CUSO4_00000018", sn = 18L, state = PairedState.S3, connected = true),
            GlassesPairedDevice(3, "AA:BB:CC:00:00:07", "CUSO4_00000007", sn = 7L, state = PairedState.S1, connected = false),
        )
        debugSummary = GlassesDeviceSummary(
            total = fixtureDevices.size,
            currentName = "CUSO4_00000018",
            currentMac = fixtureDevices[1].mac,
            connected = true,
            rows = fixtureDevices,
        )
        // Only the device facts are faked. snapshotFacts still lays the real generation, transfer
        // and file-age fields over this fixture.
        debugFacts = GlassesFacts(
            connected = true,
            deviceName = "CUSO4_00000018",
            batteryPercent = 87,
            charging = false,
            playState = GlassesPlayState.PLAYING,
            queueSize = 60,
            temperatureC = 41.2f,
        )
        diag.log("DEV", "P1 device fixture applied (3 devices, 1 connected; file facts stay real)")
        renderNow(full = true)
    }

    /** Overrides the file status shown on screen; null returns to the real status. */
    internal fun setDebugFileStatus(status: GlassesFileStatus?) {
        debugFileStatus = status
        diag.log("DEV", "file status override=${status?.id ?: "auto"}")
        renderNow(full = true)
    }

    /**
      * Shows a fixture notice screen for the given kind.
      */
    internal fun showDebugNotice(kind: GlassesDebugNotice) {
        // Unlike notice(), this sets the Notice screen as a plain manual screen, so it has no TTL.
        // It stays until the user navigates away or the idle return to auto takes it down.
        val text = GlassesText.of(kind.textRes)
        lastNotice = GlassesNotice(kind.textRes)
        noticeUntilMs = nowMs() + NOTICE_TTL_MS
        // a debug notice is a presented notice too: end sleep like production would
        interruptSleepForNotice()
        // a fixture summon supersedes any open notice page
        autoNoticeScreen = false
        noticeReturnScreen = null
        manualScreen = GlassesScreen.Notice(text)
        diag.log("DEV", "P1 notice screen=${kind.id}")
        renderNow(full = true)
    }

    /**
      * Injects a screen-worthy notice through the regular notice path, which also
      * interrupts sleep.
      */
    internal fun debugInjectScreenWorthyNotice() {
        diag.log("DEV", "inject screen-worthy notice (sleep interrupt path)")
        notice(R.string.glasses_notice_generated_ready)
    }

    /**
      * Injects a voice status through the same `showVoiceStatus` the voice pipeline
      * uses. Unknown or null kinds are ignored.
      */
    internal fun debugInjectVoiceStatus(kind: String?) {
        val res: Int
        val ttlMs: Long
        // The kind is trimmed and lowercased first, so " OK " maps to success.
        when (kind?.trim()?.lowercase()) {
            "listening", "recognizing" -> { res = GlassesVoiceFeedback.recognizingRes(); ttlMs = GlassesVoiceFeedback.RECOGNIZING_TTL_MS }
            "failed", "fail", "error" -> { res = GlassesVoiceFeedback.failureRes(); ttlMs = 3000L }
            "success", "ok", "done" -> { res = GlassesVoiceFeedback.successRes(true); ttlMs = 3000L }
            "pending", "heard" -> { res = GlassesVoiceFeedback.successRes(false); ttlMs = 3000L }
            else -> return
        }
        diag.log("DEV", "inject voice status=${kind?.trim()?.lowercase()}")
        showVoiceStatus(res, ttlMs)
    }

    /**
      * Writes the diagnostic report, logs the current voice pipeline counters when a voice
      * port exists, then writes the voice report.
      */
    internal fun debugWriteVoiceReport() {
        diag.log("DEV", "write P5b report")
        writeReport("p5b")
        voice?.status()?.let {
            diag.log(
                "VOICE",
                "report enabled=${it.enabled} state=${it.state} bytes=${it.audioBytes} frames=${it.frames} " +
                    "wake=${it.kwsHits} cmd=${it.commands} timeout=${it.timeouts} textLen=${it.lastTextLen} ready=${it.engineReady}",
            )
        }
        writeReport("p5b_voice")
    }

    /** Force the effective capture mode for checking the screens; clears the override on release. */
    internal fun setCaptureModeForDebug(mode: GlassesCaptureMode) {
        // Unlike applyCaptureMode, this leaves the stored preference untouched.
        debugModeOverride = mode
        diag.log("DEV", "P1 capture mode=${mode.id}")
        renderNow(full = true)
    }

    /**
      * Runs one manual probe; outside the started phase it shows the not-ready
      * notice instead.
      */
    fun probeNow() {
        if (phase != GlassesPhase.STARTED) {
            diag.log("PROBE", "probeNow ignored: phase=$phase")
            notice(R.string.glasses_not_ready, "phase=${phase.name}")
            return
        }
        runProbe("manual")
    }

    // --- activity / permission plumbing --------------------------------------

    /**
      * Consumes an `onActivityResult` if the auth port recognizes it. Returns
      * true when the activity should stop handling it.
      */
    fun onActivityResult(resultCode: Int, data: Intent?): Boolean {
        val outcome = auth.parse(resultCode, data) ?: return false
        // The outcome is posted so it runs on the main thread, like the lifecycle callbacks.
        post { handleAuthOutcome(outcome) }
        return true
    }

    /**
      * Consumes a permissions-dialog result for our Bluetooth request. A grant
      * re-enters `connect`; a denial blocks with NeedBtPermission.
      */
    fun onPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        // Other request codes are ignored. An empty grantResults array, which Android delivers
        // when the request is interrupted, counts as a denial.
        if (requestCode != REQUEST_BT_PERMISSIONS) return
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            diag.log("PERM", "bluetooth permissions granted; retry connect")
            connect(activity)
        } else {
            diag.log("PERM", "bluetooth permissions denied")
            block(GlassesBlocker.NeedBtPermission,
                GlassesNotice(R.string.glasses_need_bluetooth))
        }
    }

    // --- lifecycle relays from the owner --------------------------------------

    /** The activity is in the foreground: re-render when the session is started. */
    fun onAppForeground() {
        diag.log("APP", "foreground (phase=$phase)")
        if (phase == GlassesPhase.STARTED) renderNow(full = true)
    }

    /** The activity left the foreground; logged only. */
    fun onAppBackground() {
        diag.log("APP", "background (phase=$phase)")
    }

    /** Logs a memory-trim signal. */
    fun onTrimMemory(level: Int) {
        diag.log("APP", "onTrimMemory level=$level")
    }

    /** The owner has shown the notice; do not repeat it on the next foreground init. */
    fun onNoticeShown() {
        // Clears only when a notice is present, which avoids a needless postValue.
        if (_notice.value != null) _notice.postValue(null)
    }

    /**
      * Tears down the controller-owned session: stops voice and timers, resets the
      * screen and debug state, detaches input/renderer/photo source, closes the SDK
      * session and drops the token.
      */
    fun release() {
        diag.log("SESSION", "release")
        stopVoiceAndAudio()
        // restore the display brightness if it was dimmed
        restoreBrightnessIfDimmed()
        // release the voice port if it holds closeable resources
        (voice as? Closeable)?.runCatching { close() }
        // detach session I/O before the session closes
        sessionIo?.detach()
        resetSleep()
        bgHintShown = false
        autoCaptureOnStart = false
        probeScheduled = false
        pendingDump = false
        debugFacts = null
        debugSummary = null
        debugModeOverride = null
        debugFileStatus = null
        manualScreen = null
        screenHistory.clear()
        switchEntryCount = 0
        debugSwitchAllowed = null
        wakeReducer.reset()
        autoGenPending.clear()
        lastAutoGenAction = "-"
        singleRunId = 0
        singlePhoto.reset()
        lastNotice = null
        autoNoticeScreen = false
        noticeReturnScreen = null
        mainHandler.removeCallbacks(wakeTimer)
        stopRenderTick()
        aggregator?.stop()
        stopGenerationObserver()
        // Drop the device-facts push sink before the session closes so a late
        // reading after release cannot write into an open controller.
        GlassesDeviceFacts.listener = null
        photos.detach()
        input.detach()
        renderer.detach()
        // The field is cleared before the session closes. Errors thrown by close are ignored.
        val closing = session
        session = null
        runCatching { closing?.close() }
        auth.clearToken("release")
        // Sets the phase directly, bypassing the phase machine and its effects, then publishes
        // status once.
        phase = GlassesPhase.IDLE
        blocker = null
        closeReason = null
        lastError = null
        lastPausedReason = null
        sinceMs = nowMs()
        publish()
    }

    // Runs only from IDLE. AuthSucceeded moves the phase forward first, so a missing or blank
    // token is reported as AuthFailed from that phase, after the token is cleared.
    private fun startSession(): GlassesStart {
        if (phase != GlassesPhase.IDLE) {
            diag.log("SESSION", "startSession ignored (phase=$phase)")
            return GlassesStart.Connecting
        }

        transition(GlassesEvent.AuthSucceeded)
        val token = auth.tokenOrNull()
        if (token == null) {
            auth.clearToken("no token before create")
            transition(GlassesEvent.AuthFailed(canceled = true))
            block(GlassesBlocker.NeedAuthorization, GlassesNotice(R.string.glasses_need_auth))
            return GlassesStart.Failed(null)
        }
        if (token.isBlank()) {
            auth.clearToken("blank token before create")
            transition(GlassesEvent.AuthFailed(canceled = true))
            block(GlassesBlocker.NeedAuthorization, GlassesNotice(R.string.glasses_need_auth))
            return GlassesStart.Failed(null)
        }

        // A custom-view session with BLOCK_AI interception and no icons. Its first view comes from
        // the renderer.
        val config = SessionConfig(
            sessionType = SessionType.CUSTOM_VIEW,
            aiInterceptMode = AiInterceptMode.BLOCK_AI,
            terminatingGracePeriodMs = TERMINATING_GRACE_MS,
            timeouts = SessionTimeouts(),
            viewData = renderer.initialViewData(),
            viewIconData = null,
        )
        diag.log(
            "SESSION",
            "SessionConfig CUSTOM_VIEW/BLOCK_AI viewData=${config.viewData?.length ?: 0}B noIcons"
        )

        // Any session the manager still holds is closed before a new one is created. Failures here
        // are ignored.
        runCatching { auth.currentManagerOrNull()?.session?.close() }

        val created = try {
            auth.manager().create(config)
        } catch (t: Throwable) {
            diag.log("SESSION", "create failed: ${t.javaClass.simpleName}")
            cleanupFailedStart(null)
            return GlassesStart.Failed(null)
        }

        // The callback and collaborators are attached before connect, so every lifecycle event has
        // a handler when it arrives.
        session = created
        created.addLifecycleCallback(lifecycleCallback)
        renderer.attach(created)
        photos.attach(created)
        input.attach(created)
        blocker = null
        publish()

        try {
            created.connect(token) // connect 结果经 onConnectResult 回调返回
            diag.log("SESSION", "connect(token) sent; waiting onConnectResult/onSessionStarted")
        } catch (t: Throwable) {
            // A thrown connect goes through the same cleanup as a reported connect failure.
            diag.log("SESSION", "connect threw: ${t.javaClass.simpleName}")
            cleanupFailedStart(null)
            return GlassesStart.Failed(null)
        }
        return GlassesStart.Connecting
    }

    // Undoes a partial start: it removes the callback, detaches the collaborators and closes the
    // session. It then records ConnectFailed in the phase machine and maps the error code, which
    // may be null, to a blocker and a notice.
    private fun cleanupFailedStart(code: SessionErrorCode?) {
        lastError = code
        val failed = session
        session = null
        runCatching { failed?.removeLifecycleCallback(lifecycleCallback) }
        photos.detach()
        input.detach()
        renderer.detach()
        runCatching { failed?.close() }
        transition(GlassesEvent.ConnectFailed(code))
        blocker = GlassesErrorMapper.blockerFor(code)
        publish()
        _notice.postValue(GlassesErrorMapper.noticeFor(code))
    }

    // Meaningful only while STARTING, so a late result after a close or release is dropped.
    // Success only records ConnectAccepted; the session becomes usable at onSessionStarted.
    private fun handleConnectResult(success: Boolean, code: SessionErrorCode?) {
        if (phase != GlassesPhase.STARTING) {
            diag.log("SESSION", "onConnectResult ignored (phase=$phase)")
            return
        }
        if (!success) {
            diag.log("SESSION", "onConnectResult failed code=${code?.name ?: "null"}")
            cleanupFailedStart(code)
            return
        }
        diag.log("SESSION", "onConnectResult success; waiting onSessionStarted")
        transition(GlassesEvent.ConnectAccepted)
    }

    // The session is live. Renderer, photos, session audio I/O, aggregator and generation observer
    // start. Per-session counters, screen history, input state and sleep are reset, brightness is
    // restored and device facts are wired. The tick, voice and idle timer begin before the first
    // full render. In dev flow a photo follows AUTO_CAPTURE_DELAY_MS later.
    private fun handleStarted() {
        val created = session ?: run {
            diag.log("SESSION", "onSessionStarted ignored (session=null)"); return
        }
        transition(GlassesEvent.SessionStarted)
        renderer.attach(created)
        renderer.open()
        photos.arm()
        sessionIo?.attach(created)
        aggregator?.start()
        startGenerationObserver()
        blocker = null
        lastError = null
        lastPausedReason = null
        shotCount = 0
        lastShotIndex = 0
        lastScreenId = null
        lowBatteryNotified = false
        autoNoticeScreen = false
        noticeReturnScreen = null
        screenHistory.clear()
        lastUserInputMs = nowMs()
        switchEntryCount = 0
        debugSwitchAllowed = null
        wakeReducer.reset()
        resetSleep()
        bgHintShown = false
        restoreBrightnessIfDimmed()
        GlassesDeviceFacts.listener = deviceFactsListener
        startRenderTick()
        notice(R.string.glasses_connected)
        startVoiceAndAudio()
        scheduleSleepTimer()
        renderNow(full = true)
        diag.log(
            "SESSION",
            "Started device=${GlassesDeviceFacts.summary} screen=${currentScreen().id} listen=${prefs.listenEnabled} autoSleep=${prefs.autoSleep}"
        )
        writeReport("started")
        if (autoCaptureOnStart) {
            autoCaptureOnStart = false
            mainHandler.postDelayed({ capturePhoto() }, AUTO_CAPTURE_DELAY_MS)
        }
    }

    // Runs only from STARTED. It stops everything that renders or listens, but keeps the session
    // and its attachments so handleResumed can continue.
    private fun handlePaused(reason: PausedReason) {
        if (phase != GlassesPhase.STARTED) {
            diag.log("SESSION", "onSessionPaused ignored (phase=$phase)"); return
        }
        lastPausedReason = reason
        transition(GlassesEvent.SessionPaused(reason))
        stopRenderTick()
        mainHandler.removeCallbacks(wakeTimer)
        wakeReducer.reset()
        GlassesDeviceFacts.listener = null
        stopVoiceAndAudio()
        restoreBrightnessIfDimmed()
        resetSleep()
        notice(R.string.glasses_paused, "paused=${reason.name}")
    }

    // Runs only from PAUSED. It resumes the renderer, rearms photos, and restarts what the pause
    // stopped.
    private fun handleResumed() {
        if (phase != GlassesPhase.PAUSED) {
            diag.log("SESSION", "onSessionResumed ignored (phase=$phase)"); return
        }
        transition(GlassesEvent.SessionResumed)
        renderer.resume()
        photos.arm()
        GlassesDeviceFacts.listener = deviceFactsListener
        startRenderTick()
        resetSleep()
        startVoiceAndAudio()
        scheduleSleepTimer()
        notice(R.string.glasses_resumed)
        renderNow(full = true)
    }

    // Has no phase guard. During the grace period it stops rendering and voice at once; the full
    // cleanup waits for handleClosed.
    private fun handleTerminating(reason: TerminatingReason, gracePeriodMs: Long) {
        diag.log(
            "SESSION",
            "onSessionTerminating reason=${reason.name} grace=${gracePeriodMs}ms"
        )
        transition(GlassesEvent.SessionTerminating(reason))
        stopRenderTick()
        GlassesDeviceFacts.listener = null
        stopVoiceAndAudio()
        restoreBrightnessIfDimmed()
        resetSleep()
    }

    // Ignored once idle, for example after release. It stops and clears all session-scoped state,
    // then records the transition and detaches the collaborators.
    private fun handleClosed(reason: CloseReason) {
        if (phase == GlassesPhase.IDLE) {
            diag.log("SESSION", "onSessionClosed ignored (already IDLE)"); return
        }
        diag.log("SESSION", "onSessionClosed reason=${reason.name}")
        closeReason = reason
        stopVoiceAndAudio()
        restoreBrightnessIfDimmed()
        resetSleep()
        session = null
        stopRenderTick()
        aggregator?.stop()
        stopGenerationObserver()
        mainHandler.removeCallbacks(wakeTimer)
        wakeReducer.reset()
        autoGenPending.clear()
        lastAutoGenAction = "-"
        pendingDump = false
        manualScreen = null
        screenHistory.clear()
        switchEntryCount = 0
        debugSwitchAllowed = null
        lastNotice = null
        lowBatteryNotified = false
        autoNoticeScreen = false
        noticeReturnScreen = null
        shotCount = 0
        lastShotIndex = 0
        lastScreenId = null
        GlassesDeviceFacts.listener = null
        transition(GlassesEvent.SessionClosed(reason))
        renderer.detach()
        photos.detach()
        input.detach()
        // USER_CLOSED and GLASSES_EXIT clear the blocker. Any other reason is mapped to a blocker
        // so the status can explain the close.
        blocker = when (reason) {
            CloseReason.USER_CLOSED, CloseReason.GLASSES_EXIT -> null
            else -> GlassesErrorMapper.blockerFor(reason)
        }
        lastError = null
        publish()
        _notice.postValue(GlassesErrorMapper.noticeFor(reason))
        writeReport("closed")
    }

    // Success goes on to startSession. A failure records the blocker, informs the phase machine,
    // and posts a canceled or need-auth notice with the error code as developer detail.
    private fun handleAuthOutcome(outcome: GlassesAuthOutcome) {
        when (outcome) {
            GlassesAuthOutcome.Success -> {
                diag.log("AUTH", "authorization success; creating session")
                blocker = null
                publish()
                startSession()
            }
            is GlassesAuthOutcome.Failed -> {
                blocker = GlassesBlocker.AuthDenied(outcome.canceled)
                transition(GlassesEvent.AuthFailed(outcome.canceled))
                val res = if (outcome.canceled) R.string.glasses_auth_canceled else R.string.glasses_need_auth
                val code = outcome.code
                _notice.postValue(GlassesNotice(res, code?.let { "code=${it.name}(${it.code})" }))
            }
        }
    }

    // Example: the third photo of a session sets shotCount and lastShotIndex to 3. The lane comes
    // from the capture mode in effect when the photo arrives.
    private fun handlePhoto(photo: GlassesPhoto) {
        shotCount += 1
        lastShotIndex = shotCount
        diag.log(
            "PHOTO",
            "ready ${photo.file.name} ${photo.width}x${photo.height} ${photo.bytes}B"
        )
        writeReport(
            "photo",
            "photo=${photo.file.absolutePath} ${photo.width}x${photo.height} ${photo.bytes}B elapsed=${photo.elapsedMs}ms sha256=${photo.sha256}"
        )

        when (captureMode().photoLane()) {
            GlassesPhotoLane.SINGLE_SLOT -> handleSinglePhoto(photo)
            GlassesPhotoLane.MULTI_QUEUE -> handleMultiPhoto(photo)
        }

        renderNow(full = false)
    }

    // The staged single photo is replaced by the new one before queueing, and the queue is cleared
    // so it holds only this photo. Without a port the photo stays staged on disk and any pending
    // voice capture fails.
    private fun handleSinglePhoto(photo: GlassesPhoto) {
        val replaced = singlePhoto.replace(photo.file)
        diag.log("PHOTO", "single kept latest file=${photo.file.name} replaced=${replaced?.name ?: "-"}")
        val port = queuePort()
        if (port == null) {
            diag.log("PHOTO", "queue port missing; photo kept on disk only")
            lastVoiceCapturePrompt = VoicePrompt.FAIL_NOT_READY
            notice(R.string.glasses_notice_need_app, "queue port missing")
            finishVoicePhoto(false)
            scheduleProbe("after_photo")
            return
        }
        diag.log("PHOTO", "single append with clear (queue replaced by this photo)")
        // The photo is queued with a 1000 ms frame delay. Its outcome is posted back so
        // handleAppendOutcome runs the same way as the lifecycle handlers.
        port.appendPhoto(photo.file, delayMs = 1_000L, clearQueue = true) { outcome ->
            post { handleAppendOutcome(photo, outcome) }
        }
        scheduleProbe("after_photo")
    }

    private fun handleMultiPhoto(photo: GlassesPhoto) {
        val port = queuePort()
        if (port == null) {
            diag.log("PHOTO", "queue port missing; photo kept on disk only")
            lastVoiceCapturePrompt = VoicePrompt.FAIL_NOT_READY
            notice(R.string.glasses_notice_need_app, "queue port missing")
            finishVoicePhoto(false)
            scheduleProbe("after_photo")
            return
        }
        // SINGLE 模式或队列中已有阻塞素材时, 追加前先清空队列
        val mode = captureMode()
        // In single mode the queue is always cleared. Otherwise it is cleared only when the port
        // reports blocking material, and a failed query counts as none.
        val clearFlag = if (mode == GlassesCaptureMode.SINGLE) true else {
            runCatching { port.hasBlockingMaterial() }.getOrDefault(false)
        }
        diag.log("PHOTO", "multi append clear=$clearFlag (queue=${port.queueSize()}/${port.capacity()})")
        port.appendPhoto(photo.file, clearQueue = clearFlag) { outcome ->
            post { handleAppendOutcome(photo, outcome) }
        }
        scheduleProbe("after_photo")
    }

    /** 照片入队结果 → 对应提示、报告与语音播报；成功时再触发多条自动生成判定。*/
    private fun handleAppendOutcome(photo: GlassesPhoto, outcome: GlassesAppendResult) {
        // Ok shows the new total as the notice argument, completes a pending voice capture, and
        // asks auto generation for the MULTI kind after every accepted append, whichever lane
        // queued it.
        when (outcome) {
            is GlassesAppendResult.Ok -> {
                diag.log("PHOTO", "appended queue index=${outcome.index} total=${outcome.total} file=${photo.file.name}")
                notice(R.string.glasses_notice_added_queue, null, outcome.total)
                writeReport("photo_queue", "index=${outcome.index} total=${outcome.total}")
                finishVoicePhoto(ok = true)
                requestAutoGen(GlassesAutoGenKind.MULTI)
            }
            is GlassesAppendResult.Rejected -> {
                diag.log("PHOTO", "append rejected: ${outcome.reason.name}")
                // Only IMAGE_FAILED gets the capture prompt; the other reasons share the generic
                // spoken prompt but keep their own notice text.
                val prompt = when (outcome.reason) {
                    GlassesAppendReject.IMAGE_FAILED -> VoicePrompt.FAIL_CAPTURE
                    else -> VoicePrompt.FAIL_GENERIC  // 其余拒绝原因泛化播报
                }
                lastVoiceCapturePrompt = prompt
                notice(when (outcome.reason) {
                    GlassesAppendReject.FULL -> R.string.glasses_notice_queue_full
                    // IMPORTED 与 OTHER_MATERIAL 共用"已有其他材料"提示
                    GlassesAppendReject.IMPORTED, GlassesAppendReject.OTHER_MATERIAL -> R.string.glasses_notice_queue_other
                    GlassesAppendReject.IMAGE_FAILED -> R.string.glasses_photo_failed  // 写入失败
                }, "append=${outcome.reason.name}")
                writeReport("photo_append_failed", "reason=${outcome.reason.name}")
                finishVoicePhoto(ok = false)
            }
        }
        renderNow()
    }

    /** 一次拍照事件 → 自动生成判定；需要即时生成时启动，生成进行中则延后。*/
    private fun requestAutoGen(kind: GlassesAutoGenKind): GlassesAutoGenAction {
        // Off and Pending return at once. GenerateNow starts the kind immediately and falls back
        // to deferring when a generation is already running, so onGenerationFlowFinished retries
        // it later.
        if (phase != GlassesPhase.STARTED) {
            autoGenPending.clear()
            lastAutoGenAction = "skip:notStarted"
            return GlassesAutoGenAction.Off
        }
        val action = autoGenPending.onPhoto(
            prefs.autoGen,
            GenerationController.isRunning(),
            kind
        )
        lastAutoGenAction = when (action) {
            GlassesAutoGenAction.Off -> "off:${kind.name}"
            is GlassesAutoGenAction.Pending -> "pending:${kind.name}"
            GlassesAutoGenAction.GenerateNow -> "now:${kind.name}"
        }
        diag.log("AUTOGEN", "photo kind=${kind.name} action=$lastAutoGenAction running=${GenerationController.isRunning()} owner=${GenerationController.activeOwner()}")
        if (action == GlassesAutoGenAction.Off || action is GlassesAutoGenAction.Pending) return action

        when (kind) {
            GlassesAutoGenKind.SINGLE -> {
                val single = startSingleGeneration()
                if (single is GlassesSingleStart.Denied && single.prompt == VoicePrompt.FAIL_ALREADY_RUNNING) {
                    autoGenPending.defer(kind)
                    lastAutoGenAction = "defer:${kind.name}"
                }
            }
            GlassesAutoGenKind.MULTI -> {
                if (!startMultiGenerationNow() && GenerationController.isRunning()) {
                    autoGenPending.defer(kind)
                    lastAutoGenAction = "defer:${kind.name}"
                }
            }
        }
        return action
    }

    /** 多条自动生成的即时启动：失败只写诊断。*/
    private fun startMultiGenerationNow(): Boolean {
        // Returns false when not started, while a generation runs, without a port, or when
        // generate() refuses or throws. On acceptance the current runId is armed for auto-send.
        if (phase != GlassesPhase.STARTED) return false
        if (GenerationController.isRunning()) return false
        val port = queuePort() ?: return false
        val ok = runCatching { port.generate() }.getOrDefault(false)
        diag.log("AUTOGEN", "multi generate accepted=$ok queue=${port.queueSize()}/${port.capacity()}")
        if (ok) autoSendRunId = GenerationController.currentRunId()
        return ok
    }

    // Maps the failure to notice text and a spoken prompt, writes a report, fails any pending
    // voice capture, and in dev flow schedules a probe.
    private fun handlePhotoFailure(failure: GlassesPhotoFailure) {
        val desc = describe(failure)
        diag.log("PHOTO", "failed: $desc")
        val res = when (failure) {
            GlassesPhotoFailure.Timeout -> R.string.glasses_photo_timeout
            GlassesPhotoFailure.Busy -> R.string.glasses_busy
            GlassesPhotoFailure.NotArmed -> R.string.glasses_not_ready
            else -> R.string.glasses_photo_failed
        }
        lastVoiceCapturePrompt = when (failure) {   // 失败 → 播报对应说明
            GlassesPhotoFailure.Busy -> VoicePrompt.FAIL_BUSY
            GlassesPhotoFailure.NotArmed -> VoicePrompt.FAIL_CAPTURE
            else -> VoicePrompt.FAIL_CAPTURE
        }
        notice(res, desc)
        writeReport("photo_failed", desc)
        finishVoicePhoto(ok = false)   // 拍照失败 → 结束待播报
        scheduleProbe("after_photo_fail")
    }

    private fun describe(failure: GlassesPhotoFailure): String = when (failure) {
        is GlassesPhotoFailure.Sdk -> "sdk=${failure.code?.name ?: "null"}"
        GlassesPhotoFailure.Timeout -> "timeout"
        GlassesPhotoFailure.Decode -> "decode"
        GlassesPhotoFailure.NotArmed -> "notArmed"
        GlassesPhotoFailure.Busy -> "busy"
        is GlassesPhotoFailure.Io -> "io=${failure.cause.javaClass.simpleName}"
    }

    // ---------- 低阶 probe（主线程 handler）----------
    private fun scheduleProbe(stage: String) {
        // Runs only in dev flow, and at most once until probeScheduled is reset.
        if (!devFlow || probeScheduled) return
        probeScheduled = true
        mainHandler.postDelayed({ runProbe(stage) }, PROBE_DELAY_MS)
    }

    // Without a session the report says so and no second photo follows. After an after_photo probe
    // in dev flow, a second capture runs SECOND_PHOTO_DELAY_MS later if the phase is still
    // started.
    private fun runProbe(stage: String) {
        val report = photos.probeLowLevel()
        if (report == null) {
            diag.log("PROBE", "stage=$stage no session")
            writeReport("probe_$stage", "probe=no session")
            return
        }
        diag.log("PROBE", "stage=$stage ${report.summary()} viewData=${report.currentViewData?.take(240)}")
        writeReport(
            "probe_$stage",
            buildString {
                appendLine("probe=${report.summary()}")
                appendLine("viewOpened=${report.viewOpened}")
                appendLine("currentViewData=${report.viewDataForReport()}")
                appendLine("renderer.last=${renderer.lastRenderedText()}")
            }
        )
        // 开发流：probe 后再拍一张，验证 SDK 图片回调已恢复
        if (devFlow && stage == "after_photo") {
            mainHandler.postDelayed({
                if (phase == GlassesPhase.STARTED) {
                    diag.log("DEV", "second photo after probe (verify SDK image callback restored)")
                    capturePhoto()
                }
            }, SECOND_PHOTO_DELAY_MS)
        }
    }

    // ---------- phase machine driver ----------
    private fun transition(event: GlassesEvent) {
        // The phase machine returns the next phase and its effects. STOP_RENDERING suspends the
        // renderer, CLEAR_TOKEN drops the token and CANCEL_PHOTO cancels a capture. PUBLISH_STATUS
        // needs nothing here, because publish() runs after every transition.
        val from = phase
        val t = GlassesPhaseMachine.reduce(from, event)
        phase = t.phase
        sinceMs = nowMs()
        diag.log("STATE", "${from.name} -> ${t.phase.name} event=${event.javaClass.simpleName} effects=${t.effects.joinToString(",")}")
        for (effect in t.effects) when (effect) {
            GlassesEffect.STOP_RENDERING -> renderer.suspend()
            GlassesEffect.CLEAR_TOKEN -> auth.clearToken("event:${event.javaClass.simpleName}")
            GlassesEffect.CANCEL_PHOTO -> photos.cancel("state:${t.phase.name}")
            GlassesEffect.PUBLISH_STATUS -> { /* publish below */ }
        }
        publish()
    }

    // Developer detail is built only in developer mode. The paused reason is shown only while
    // PAUSED, although lastPausedReason is kept after that.
    private fun publish() {
        val debugText = if (DeveloperMode.isEnabled()) buildString {
            append("phase=").append(phase.name)
            blocker?.let { append(" blocker=").append(it.javaClass.simpleName) }
            closeReason?.let { append(" close=").append(it.name) }
            lastError?.let { append(" code=").append(it.name).append("(").append(it.code).append(")") }
            lastPausedReason?.let { append(" paused=").append(it.name) }
        } else null
        val pausedReason = if (phase == GlassesPhase.PAUSED) lastPausedReason else null
        _status.value = GlassesStatus(
            phase = phase,
            blocker = blocker,
            closeReason = closeReason,
            sinceMs = sinceMs,
            deviceName = GlassesDeviceFacts.summary.currentName,
            lastError = lastError,
            pausedReason = pausedReason,
            devDetail = debugText
        )
    }

    // Sets the blocker, publishes status, and posts the notice when there is one.
    private fun block(newBlocker: GlassesBlocker?, notice: GlassesNotice?) {
        blocker = newBlocker
        publish()
        if (notice != null) _notice.postValue(notice)
    }

    // The main notice path. The in-frame notice lasts NOTICE_TTL_MS. When started and the policy
    // says the text needs the screen, sleep is interrupted and a notice page opens; otherwise the
    // notice only counts as activity. The render goes through post so it runs on the main thread.
    private fun notice(res: Int, devDetail: String? = null, vararg args: Any) {
        val notice = GlassesNotice(res, devDetail, args.toList())
        lastNotice = notice
        noticeUntilMs = nowMs() + NOTICE_TTL_MS
        if (phase == GlassesPhase.STARTED && GlassesNoticePolicy.demandsScreen(res)) {
            // 提示需要占屏：若正休眠则先唤醒，再切到提示页
            interruptSleepForNotice()
            showNoticeScreenFor(res, *args)
        } else {
            markActivity()
        }
        _notice.postValue(notice)
        post { renderNow() }
    }

    // Example: the user is on Devices when notice A opens, so the return screen is Devices. If
    // notice B arrives before A expires, the return screen stays Devices, and the page shows B
    // with a new start time and TTL.
    private fun showNoticeScreenFor(res: Int, vararg args: Any, ttlMs: Long = NOTICE_SCREEN_TTL_MS) {
        if (!autoNoticeScreen) noticeReturnScreen = manualScreen
        manualScreen = GlassesScreen.Notice(GlassesText(res, args.toList()))
        autoNoticeScreen = true
        noticeScreenShownAtMs = nowMs()
        noticeScreenTtlMs = ttlMs
    }

    private fun snapshotFacts(): GlassesFacts {
        val base = aggregator?.snapshot() ?: GlassesFacts()
        // Fixture facts replace the device facts, but generation, transfer and file-age fields
        // always come from the real snapshot.
        val withPhase = debugFacts?.copy(
            generating = base.generating,
            generatePercent = base.generatePercent,
            generated = base.generated,
            transferring = base.transferring,
            transferPercent = base.transferPercent,
            sent = base.sent,
            latestFileAgeSec = base.latestFileAgeSec
        ) ?: base
        val debugFile = debugFileStatus
        // A file-status fixture rewrites three flags. NOT_GENERATED sets none. GENERATING sets
        // generating and keeps the previous generated flag. GENERATED sets generated. SENT sets
        // generated and sent.
        val withFile = if (debugFile != null) {
            withPhase.copy(
                generating = debugFile == GlassesFileStatus.GENERATING,
                generated = when (debugFile) {
                    GlassesFileStatus.NOT_GENERATED -> false
                    GlassesFileStatus.GENERATING -> withPhase.generated
                    GlassesFileStatus.GENERATED, GlassesFileStatus.SENT -> true
                },
                sent = debugFile == GlassesFileStatus.SENT
            )
        } else withPhase
        // Without a port, the queue fields are zeroed and marked unavailable. When a port read
        // fails, the sizes fall back to 0 and blocked is taken as true.
        val port = queuePort() ?: return withFile.copy(
            queueSize = 0,
            queueCapacity = 0,
            queueBlocked = false,
            queuePortAvailable = false
        )
        return withFile.copy(
            queueSize = runCatching { port.queueSize() }.getOrDefault(0),
            queueCapacity = runCatching { port.capacity() }.getOrDefault(0),
            queueBlocked = runCatching { port.hasBlockingMaterial() }.getOrDefault(true),   // 取不到时按有材料处理
            queuePortAvailable = true
        )
    }

    private fun snapshotSummary(): GlassesDeviceSummary = debugSummary ?: GlassesDeviceFacts.summary

    // The prefs snapshot uses the same order as captureMode: the override first, then the
    // preference.
    private fun buildState(screen: GlassesScreen, facts: GlassesFacts, summary: GlassesDeviceSummary): GlassesUiState =
        GlassesScreenContent.build(
            screen = screen,
            facts = facts,
            summary = summary,
            prefs = GlassesPrefsSnapshot(
                mode = debugModeOverride ?: prefs.captureMode,
                autoGen = prefs.autoGen
            ),
            notice = lastNotice?.let { GlassesText(it.textRes, it.textArgs) },
            devMode = DeveloperMode.isEnabled(),
            shotCount = shotCount,
            lastShotIndex = lastShotIndex,
            directory = directory
        )

    // Renders only while started. The order matters: expire the in-frame notice, expire an auto
    // notice page (except during a sleep interrupt, which SleepMachine ends), return an idle
    // manual screen to auto, then raise low battery. Only then is the screen picked, so all of
    // these changes show in this frame.
    private fun renderNow(full: Boolean = false) {
        if (phase != GlassesPhase.STARTED) return
        val facts = snapshotFacts()
        val summary = snapshotSummary()
        if (lastNotice != null && nowMs() >= noticeUntilMs) lastNotice = null
        if (autoNoticeScreen && sleep.phase != SleepPhase.NOTICE_INTERRUPT) {
            // An automatically shown notice screen has expired: restore the screen it replaced.
            if (nowMs() - noticeScreenShownAtMs >= noticeScreenTtlMs) {
                // Example: a page shown at 10000 with a 3000 ms TTL is removed by the first render
                // at or after 13000. With the one-second tick that is at most about one tick late.
                autoNoticeScreen = false
                manualScreen = noticeReturnScreen
                noticeReturnScreen = null
                noticeScreenTtlMs = NOTICE_SCREEN_TTL_MS
            }
        }
        // Example: a Devices screen last touched at 20000 returns to auto on the first render at
        // or after 28000. Notice pages and sleep are left out of this rule.
        if (sleep.phase == SleepPhase.AWAKE && manualScreen != null &&
            !autoNoticeScreen && nowMs() - lastUserInputMs >= IDLE_RETURN_ROOT_MS
        ) {
            diag.log("INPUT", "idle 8000ms; return to auto root")
            manualScreen = null
            screenHistory.clear()
            switchEntryCount = 0
        }

        // Latched so the warning shows once, until the battery leaves the low state.
        if (facts.lowBattery && !lowBatteryNotified) {
            lowBatteryNotified = true
            val n = GlassesNotice(R.string.glasses_notice_low_battery)
            lastNotice = n
            noticeUntilMs = nowMs() + NOTICE_TTL_MS
            interruptSleepForNotice()
            showNoticeScreenFor(R.string.glasses_notice_low_battery)
            _notice.postValue(lastNotice)
        } else if (!facts.lowBattery) {
            lowBatteryNotified = false
        }

        val screen = GlassesScreenSelector.current(manualScreen, facts)
        // A full redraw happens when asked for or when the screen identity changed; otherwise a
        // partial update is sent.
        val screenChanged = screen.id != lastScreenId
        val state = buildState(screen, facts, summary)
        renderer.render(state, full || screenChanged)
        lastScreenId = screen.id

        if (pendingDump) scheduleDump()
    }

    // Merges requests into one callback per DUMP_DELAY_MS window, which consumes pendingDump when
    // it fires.
    private fun scheduleDump() {
        if (dumpScheduled) return
        dumpScheduled = true
        mainHandler.postDelayed({
            dumpScheduled = false
            if (pendingDump) {
                pendingDump = false
                writeScreenDump()
            }
        }, DUMP_DELAY_MS)
    }

    // Puts what the low-level probe reads back from the glasses next to the texts this controller
    // believes it rendered.
    private fun writeScreenDump() {
        val s = session ?: return diag.log("DUMP", "no session")
        val facts = snapshotFacts()
        val summary = snapshotSummary()
        val screen = GlassesScreenSelector.current(manualScreen, facts)

        val probe = GlassesLowLevelProbe.readView(s)
        val rendered = buildState(screen, facts, summary).renderedTexts { it.resolve(context) }

        val text = buildString {
            appendLine("phase=$phase fixture=${debugFacts != null} fileFixture=${debugFileStatus != null} screen=${screen.id} fileStatus=${facts.fileStatus.id}")
            appendLine("nodes=${GlassesViewJson.ALL_NODE_IDS.size} updateNodes=${GlassesViewJson.CONTENT_IDS.size} icons=0")
            appendLine("opened=${probe?.opened}")
            appendLine("viewData=${probe?.json ?: "<null>"}")
            rendered.forEach { (k, v) -> appendLine("$k=$v") }
            appendLine("file generating=${facts.generating} generated=${facts.generated} sent=${facts.sent} ageSec=${facts.latestFileAgeSec ?: "-"}")
            appendLine("renderer.last=${renderer.lastRenderedText()}")
        }
        diag.appendScreenDump(context, screen.id, text)
        diag.log(
            "DUMP",
            "screen=${screen.id} opened=${probe?.opened} jsonLen=${probe?.json?.length ?: 0}"
        )
    }

    // observeForever keeps the observer registered regardless of any lifecycle, so close and
    // release must stop it. LiveData requires both calls on the main thread.
    private fun startGenerationObserver() {
        if (generationObserved) return
        generationObserved = true
        GenerationController.result.observeForever(generationResultObserver)
    }

    // Also disarms auto-send, since no outcome will be observed for the armed run.
    private fun stopGenerationObserver() {
        if (!generationObserved) return
        generationObserved = false
        autoSendRunId = 0
        GenerationController.result.removeObserver(generationResultObserver)
    }

    // Removing first makes sure only one tick chain runs. The first tick comes one second after
    // the call.
    private fun startRenderTick() {
        mainHandler.removeCallbacks(renderTick)
        mainHandler.postDelayed(renderTick, 1_000)
    }

    private fun stopRenderTick() {
        mainHandler.removeCallbacks(renderTick)
    }

    // Runs the block inline on the main thread and hops there otherwise. Inline execution means a
    // main-thread caller sees the state changes as soon as the call returns.
    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // A snapshot of nearly all controller state for diagnostics, written at session milestones and
    // on photo, probe and debug events.
    private fun writeReport(tag: String, extra: String = "") {
        val text = buildString {
            appendLine("phase=$phase blocker=$blocker close=$closeReason lastError=$lastError")
            appendLine("summary=${GlassesDeviceFacts.summary}")
            appendLine("session=${session != null}")
            appendLine("screen=${currentScreen().id} stack=${screenHistory.size} lastGesture=$lastGesture")
            appendLine("input aiWake=${input.getAiWakeCount()} interrupt=${input.getInterruptCount()}")
            appendLine("voice enabled=${prefs.listenEnabled} status=${voice?.status()}")
            appendLine("nlu intent=${lastVoiceIntent ?: "-"} plan=${lastVoicePlan ?: "-"} result=${lastVoiceResult ?: "-"} confirm=${voiceCommands?.hasPendingConfirmation() == true}")
            val sleepReturn = sleep.returnScreen?.id ?: "auto"
            appendLine("sleep phase=${sleep.phase} return=$sleepReturn autoSleep=${prefs.autoSleep} dimmed=${prefs.brightnessDimmed}")
            appendLine("keepalive mode=${listenMode()} status=${keepAlive?.status()}")
            queuePort()?.let {
                appendLine("queue size=${it.queueSize()} capacity=${it.capacity()} blocked=${it.hasBlockingMaterial()}")
            } ?: appendLine("queue port=null")
            appendLine("p3 mode=${captureMode().id} single=${singlePhoto.hasPhoto()} singleRun=$singleRunId autoGen=${prefs.autoGen} autoGenAction=$lastAutoGenAction autoGenPending=${autoGenPending.pending()?.name ?: "-"} fullPolicy=${GlassesPhotoQueuePolicy.FULL_POLICY} generatePrompt=${lastVoiceGeneratePrompt.name}")
            if (extra.isNotBlank()) appendLine(extra)
            photos.lastPhoto()?.let { appendLine("lastPhoto=${it.absolutePath}") }
            photos.lastProbeReport()?.let {
                appendLine("lastProbe=${it.summary()}")
                appendLine("lastProbeViewOpened=${it.viewOpened}")
                appendLine("lastProbeViewData=${it.viewDataForReport()}")
            }
        }
        diag.writeReport(context, tag, text)
    }

    companion object {
        /**
         * Delays and TTLs in milliseconds for the timers above, plus the Bluetooth permission
         * request code.
         */
        private const val AUTO_CAPTURE_DELAY_MS = 1500L
        private const val DEBUG_SECOND_WAKE_DELAY_MS = 90L
        private const val DUMP_DELAY_MS = 700L
        private const val IDLE_RETURN_ROOT_MS = 8000L
        private const val NOTICE_SCREEN_TTL_MS = 3000L
        private const val NOTICE_TTL_MS = 3000L
        private const val PROBE_DELAY_MS = 500L
        private const val RENDER_TICK_MS = 1000L
        const val REQUEST_BT_PERMISSIONS = 27649
        private const val SECOND_PHOTO_DELAY_MS = 1500L
        private const val SLEEP_BRIGHTNESS = 0
        private const val TERMINATING_GRACE_MS = 5000L
        private const val VOICE_ASK_TTL_MS = 5000L
        private const val VOICE_CONFIRM_TTL_MS = 10000L

        /**
         * Builds the production wiring on the application context. The status aggregator, device
         * actions, voice command center and auto sender exist only inside CUSO4Application. The
         * voice listener is attached after construction because it belongs to the new controller,
         * and the command host receives the controller itself.
         */
        fun create(context: Context): GlassesSessionController {
            val appContext = context.applicationContext
            val diag = GlassesDiag()
            val app = appContext as? CUSO4Application
            val voicePort = ExtGlassesVoicePort(appContext)
            val controller = GlassesSessionController(
                context = appContext,
                auth = GlassesAuthPort(appContext, diag),
                diag = diag,
                permissions = AndroidGlassesPermissions(appContext),
                aggregator = if (app != null) {
                    GlassesStatusAggregator(
                        ble = app.bleClient,
                        transfer = app.fileTransferManager,
                        prefs = app.preferenceHelper,
                        newestGenerated = NewestGenerated(app),
                        tracker = app.glassesLatestCu,
                    )
                } else {
                    null
                },
                actions = app?.let { AppGlassesDeviceActions(it) },
                voice = voicePort,
                sessionIo = CxrSessionIo(diag),
                keepAlive = AndroidGlassesKeepAlive(appContext),
            )
            voicePort.setListener(controller.voiceListener)
            if (app != null) {
                val host = AppVoiceCommandHost(app, controller)
                controller.attachVoiceCommands(VoiceCommandCenter(host))
                controller.attachAutoSender(host)
            }
            return controller
        }
    }
}

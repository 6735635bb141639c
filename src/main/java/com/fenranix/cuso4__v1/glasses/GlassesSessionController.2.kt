package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.DeviceRef
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.DeveloperMode
import java.io.File

// This file is one part of a larger class that drives the glasses session. This part holds
// auto-generation and auto-send handling, the single-photo generation start, voice and capture
// mode changes, listen and sleep toggles, and keep-alive status. Members used here but declared
// in other parts:
//   fun capturePhoto(): Boolean
//   private fun startVoiceAndAudio()
//   private fun stopVoiceAndAudio()
//   private fun publishVoice(status: GlassesVoiceStatus? = null)
//   private fun publishKeepAlive()
//   private fun markActivity()
//   private fun advanceSleep(event: SleepEvent)
//   private fun handleVoiceCommand(text: String, decodeMs: Long)
//   private fun onVoiceConfirmTimer()
//   fun currentScreen(): GlassesScreen
//   private fun handleWake()
//   private fun handleInterrupt(active: Boolean)
//   private fun pushScreen(next: GlassesScreen)
//   private fun applyCaptureMode(mode: GlassesCaptureMode, announce: Boolean)
//   private fun handlePhoto(photo: GlassesPhoto)
//   private fun startMultiGenerationNow(): Boolean
//   private fun handlePhotoFailure(failure: GlassesPhotoFailure)
//   private fun notice(res: Int, devDetail: String? = null, vararg args: Any)
//   private fun snapshotSummary(): GlassesDeviceSummary
//   private fun renderNow(full: Boolean)
//   private fun post(block: () -> Unit)
class GlassesSessionController(
    private val context: Context,
    private val diag: GlassesDiag,
    private val photos: GlassesPhotoSource,
    private val prefs: GlassesPrefs,
    private val voice: GlassesVoicePort?,
    private val keepAlive: GlassesKeepAlivePort?,
    private val nowMs: () -> Long,
) {

    private var autoSendRunId: Int = 0
    private var autoSender: GlassesAutoSender? = null
    private var debugModeOverride: GlassesCaptureMode? = null
    private var lastUserInputMs: Long = 0L
    private var manualScreen: GlassesScreen? = null
    private var singleRunId: Int = 0

    private val autoGenPending: GlassesAutoGenPending = GlassesAutoGenPending()
    private var lastAutoGenAction: String? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Device facts may change off the main thread; re-render on the main looper.
    private val deviceFactsListener: () -> Unit = { mainHandler.post { renderNow(false) } }

    private val voiceConfirmTimer = Runnable { onVoiceConfirmTimer() }

    /**
     * Read and written from more than one thread, so writes must be visible without locking.
     */
    @Volatile
    var voiceCommandSink: ((String) -> Boolean)? = null

    internal var voiceCommands: VoiceCommandCenter? = null

    private fun onGenerationFlowFinished() {
        // Outside STARTED, any queued auto-generation is discarded rather than kept for a later
        // session.
        if (phase != GlassesPhase.STARTED) {
            autoGenPending.clear()
            return
        }
        // Returns null when there is nothing to resume, so the null check also covers autoGen
        // having been switched off.
        val kind = autoGenPending.onGenerationFinished(prefs.autoGen) ?: return
        lastAutoGenAction = "resume:${kind.name}"
        diag.log("AUTOGEN", "generation finished; resume pending=${kind.name}")
        mainHandler.post { runPendingAutoGen(kind) }
    }

    /**
     * This runs later on the main looper, so phase and the autoGen pref are checked again because
     * either may have changed since it was posted. A busy generator defers the kind instead of
     * dropping it.
     */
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
                // Only an already-running denial is deferred for retry after the next finish.
                // Other denials, such as no photo or not started, do not re-queue the kind.
                if (start is GlassesSingleStart.Denied &&
                    start.prompt == VoicePrompt.FAIL_ALREADY_RUNNING
                ) {
                    autoGenPending.defer(kind)
                }
            }
            GlassesAutoGenKind.MULTI -> {
                val started = startMultiGenerationNow()
                // A false start alone is not deferred. It is deferred only when another generation
                // holds the slot, so the retry waits for that run to finish.
                if (!started && GenerationController.isRunning()) autoGenPending.defer(kind)
            }
        }
    }

    private fun maybeAutoSend(spritz: File) {
        if (phase != GlassesPhase.STARTED) {
            onAutoSendResult(GlassesAutoSendResult.NOT_READY, spritz)
            return
        }
        val sender = autoSender
        if (sender == null) {
            onAutoSendResult(GlassesAutoSendResult.NOT_WIRED, spritz)
            return
        }
        GlassesAutoSendCoordinator(
            isAutoSendEnabled = { prefs.autoSend },
            startPublish = { cb -> sender.send(cb) },
            onResult = { result -> onAutoSendResult(result, spritz) },
        ).onGenerationFinished(success = true, latestSpritz = spritz)
    }

    private fun onAutoSendResult(result: GlassesAutoSendResult, spritz: File?) {
        lastAutoSendResult = result
        diag.log("AUTOSEND", "${GlassesAutoSendPolicy.logText(result)} file=${spritz?.name ?: "-"}")
        GlassesAutoSendPolicy.noticeRes(result)?.let { notice(it, "autoSend=${result.name}") }
    }

    private var lastAutoSendResult: GlassesAutoSendResult? = null

    private var voicePhotoDone: ((Boolean) -> Unit)? = null

    internal var lastVoiceCapturePrompt: VoicePrompt? = null
        private set

    private var lastVoiceGeneratePrompt: VoicePrompt? = null

    fun phase(): GlassesPhase = phase

    fun lastPhoto(): File? = photos.lastPhoto()

    internal fun attachVoiceCommands(center: VoiceCommandCenter) {
        voiceCommands = center
    }

    internal fun attachAutoSender(sender: GlassesAutoSender) {
        autoSender = sender
    }

    /**
     * Outside a running generation this does nothing and keeps the previous run id.
     */
    internal fun armAutoSendForCurrentGeneration() {
        if (!GenerationController.isRunning()) return
        val runId = GenerationController.currentRunId()
        autoSendRunId = runId
        diag.log("AUTOSEND", "armed runId=$runId")
    }

    /**
     * Only one voice capture may be pending. A second request fails at once without disturbing the
     * first. FAIL_CAPTURE is set up front so any failure path leaves that prompt.
     */
    internal fun captureForVoice(onDone: (Boolean) -> Unit) {
        if (voicePhotoDone != null) {
            onDone(false)
            return
        }
        diag.log("VOICE", "photo mode=${captureMode().id}")
        lastVoiceCapturePrompt = VoicePrompt.FAIL_CAPTURE
        // The callback is stored before capturePhoto() so a result that arrives through
        // finishVoicePhoto() finds it. If capture cannot start, it is cleared and reported as
        // false.
        voicePhotoDone = onDone
        if (!capturePhoto()) {
            voicePhotoDone = null
            onDone(false)
        }
    }

    fun captureMode(): GlassesCaptureMode = debugModeOverride ?: prefs.captureMode

    internal fun hasSinglePhoto(): Boolean = singlePhoto.hasPhoto()

    internal fun setCaptureModeForVoice(mode: GlassesCaptureMode) {
        applyCaptureMode(mode, false)
        lastUserInputMs = nowMs()
        diag.log("VOICE", "capture mode=${mode.id}")
    }

    internal fun onVoiceSwitchTarget(device: DeviceRef) {
        val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled())
        if (rows.isEmpty()) {
            diag.log("VOICE", "switch highlight skipped: no paired rows")
            return
        }
        val screen = currentScreen()
        val onSwitch = screen is GlassesScreen.Switch
        // Off the Switch screen, the highlight starts from the directory's current row, with -1
        // clamped to 0.
        val current = (screen as? GlassesScreen.Switch)?.normalizedHighlight()
            ?: directory.currentIndex(rows).coerceAtLeast(0)
        val target = GlassesSwitchHighlight.target(current, rows.size, device)
        val next = GlassesScreen.Switch(target)
        // When the Switch screen is already shown, it is replaced in place and fully re-rendered
        // instead of pushed again.
        if (onSwitch) {
            manualScreen = next
            lastUserInputMs = nowMs()
            renderNow(true)
        } else {
            pushScreen(next)
        }
        // The position is logged 1-based, so target 1 of 3 rows reads "2/3".
        diag.log("VOICE", "switch highlight=${target + 1}/${rows.size} target=${rows[target].label}")
    }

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
        // The photo is read again here because hasPhoto() was checked earlier and current() can
        // still return null.
        val image = singlePhoto.current() ?: return GlassesSingleStart.Denied(VoicePrompt.FAIL_NO_PHOTO)
        val started = GenerationController.tryStart(
            application,
            context.getString(R.string.gen_notification_images),
            owner = GenerationController.Owner.GLASSES_SINGLE,
            work = object : GenerationController.Work {
                override fun run(publisher: GenerationProgressPublisher) {
                    publisher.onComplete(application.generateSingleRefImages(image))
                }
            },
        )
        // tryStart can still lose the slot to another owner after the policy check. It reports the
        // same already-running prompt, which runPendingAutoGen treats as a reason to defer.
        if (!started) {
            lastVoiceGeneratePrompt = VoicePrompt.FAIL_ALREADY_RUNNING
            diag.log("VOICE", "single generate tryStart rejected")
            return GlassesSingleStart.Denied(VoicePrompt.FAIL_ALREADY_RUNNING)
        }
        // The run id is read only after tryStart succeeded, so it belongs to this single
        // generation.
        val runId = GenerationController.currentRunId()
        singleRunId = runId
        diag.log("PHOTO", "single generation start runId=$runId file=${image.name}")
        return GlassesSingleStart.Started(singleRunId)
    }

    internal fun debugInjectVoiceCommand(text: String) {
        diag.log("DEV", "inject voice textLen=${text.length}")
        handleVoiceCommand(text, 0L)
    }

    /**
     * Unlike maybeAutoSend, this does not check the phase, so it works outside STARTED.
     */
    internal fun debugInjectAutoSend() {
        // Without a generated file, send a small probe file from the cache.
        val spritz = (context as? CUSO4Application)?.newestGenerated()
            ?: File(context.cacheDir, "auto_send_probe.cu").also { runCatching { it.writeText("CU") } }
        diag.log("DEV", "inject autoSend probe file=${spritz.name}")
        val sender = autoSender
        if (sender == null) {
            onAutoSendResult(GlassesAutoSendResult.NOT_WIRED, spritz)
            return
        }
        GlassesAutoSendCoordinator(
            isAutoSendEnabled = { prefs.autoSend },
            startPublish = { cb -> sender.send(cb) },
            onResult = { result -> onAutoSendResult(result, spritz) },
        ).onGenerationFinished(success = true, latestSpritz = spritz)
    }

    /**
     * The slot is cleared before the callback runs, so the callback may start another capture.
     * With nothing pending this does nothing, and each callback fires at most once.
     */
    private fun finishVoicePhoto(ok: Boolean) {
        val done = voicePhotoDone ?: return
        voicePhotoDone = null
        done(ok)
    }

    fun isListenEnabled(): Boolean = prefs.listenEnabled

    fun setListenEnabled(enabled: Boolean) {
        // An unchanged value still republishes the voice status so observers resync.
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

    fun isAutoSleepEnabled(): Boolean = prefs.autoSleep

    fun isAutoGenEnabled(): Boolean = prefs.autoGen

    fun setAutoGenEnabled(enabled: Boolean) {
        if (prefs.autoGen == enabled) {
            renderNow(false)
            return
        }
        prefs.autoGen = enabled
        // Disabling clears any queued kind so a later finish cannot resume it.
        if (!enabled) autoGenPending.clear()
        lastAutoGenAction = "switch:$enabled"
        diag.log("AUTOGEN", "autoGen=$enabled pending=${autoGenPending.pending()?.name ?: "-"}")
        renderNow(false)
    }

    fun setAutoSleepEnabled(enabled: Boolean) {
        if (prefs.autoSleep == enabled) return
        prefs.autoSleep = enabled
        diag.log("SLEEP", "autoSleep=$enabled phase=${sleep.phase}")
        // Turning auto-sleep off wakes a sleeping session, and cancels both timers so neither
        // fires afterwards.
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

    fun requestSleep() {
        // Unlike wakeFromSleep, a refused sleep request tells the user why.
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

    fun keepAliveSnapshot(): GlassesKeepAliveStatus =
        keepAlive?.status() ?: _keepAlive.value ?: GlassesKeepAliveStatus()

    fun listenMode(): GlassesListenMode =
        GlassesKeepAlivePolicy.listenMode(prefs.listenEnabled, keepAliveSnapshot().serviceRunning)

    fun acknowledgeOemReminder() {
        prefs.keepAliveOemAck = true
        publishKeepAlive()
    }

    fun refreshKeepAlive() {
        publishKeepAlive()
        renderNow(false)
    }
}

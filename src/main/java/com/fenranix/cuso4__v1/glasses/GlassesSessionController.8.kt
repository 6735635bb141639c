package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.extension.ExtGlassesVoicePort
import com.fenranix.cuso4__v1.glasses.voice.AppVoiceCommandHost
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.service.GenerationController
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.SessionErrorCode
import kotlin.collections.ArrayDeque

// Excerpt: this file shows part of the GlassesSessionController class. This part covers
// screen rendering, the delayed screen dump, the text report writer and the companion
// factory. Members declared elsewhere in the class that this part uses:
//   private val mainHandler: Handler
//   internal val voiceListener: GlassesVoicePort.Listener
//   internal fun attachVoiceCommands(center: VoiceCommandCenter)
//   internal fun attachAutoSender(sender: GlassesAutoSender)
//   fun captureMode(): GlassesCaptureMode
//   fun listenMode(): GlassesListenMode
//   private fun queuePort(): GlassesQueuePort?
//   private fun interruptSleepForNotice()
//   fun currentScreen(): GlassesScreen
//   private fun showNoticeScreenFor(resId: Int, vararg args: Any, ms: Long = ...)
//   private fun snapshotFacts(): GlassesFacts
//   private fun snapshotSummary(): GlassesDeviceSummary
//   private fun buildState(screen: GlassesScreen, facts: GlassesFacts, summary: GlassesDeviceSummary): GlassesUiState
class GlassesSessionController(
    private val context: Context,
    auth: GlassesAuthPort,
    private val diag: GlassesDiag,
    private val permissions: GlassesPermissions,
    private val renderer: GlassesScreenRenderer = SdkScreenRenderer(diag),
    private val input: GlassesInputRouter = KeyEventInputRouter(diag),
    private val photos: GlassesPhotoSource = CxrPhotoSource(context, diag),
    private val aggregator: GlassesStatusAggregator?,
    private val prefs: GlassesPrefs = GlassesPrefs(context),
    private val actions: GlassesDeviceActions?,
    private val voice: GlassesVoicePort?,
    io: GlassesSessionIo,
    private val keepAlive: GlassesKeepAlivePort?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    // Volatile so reads from other threads see the latest phase.
    @Volatile
    private var phase: GlassesPhase = GlassesPhase.IDLE
    private var blocker: GlassesBlocker? = null
    private var closeReason: CloseReason? = null
    private var lastError: SessionErrorCode? = null
    private var session: CxrSession? = null

    private var autoSendRunId = 0
    private var generationObserved = false
    private val generationResultObserver = Observer<GenerationController.Outcome> { outcome ->
        onGenerationOutcome(outcome)
    }

    // Re-renders once a second while running.
    private val renderTick = object : Runnable {
        // Reposts itself each run. Only stopRenderTick ends the chain.
        override fun run() {
            renderNow(full = false)
            mainHandler.postDelayed(this, 1_000L)
        }
    }

    private val _notice = MutableLiveData<GlassesNotice?>(null)
    private var lastNotice: GlassesNotice? = null
    private var noticeUntilMs = 0L
    private var lowBatteryNotified = false

    private var sleep = SleepState()
    private var autoNoticeScreen = false
    private var noticeScreenShownAtMs = 0L
    private var noticeReturnScreen: GlassesScreen? = null
    private var noticeScreenTtlMs = 3_000L

    private var manualScreen: GlassesScreen? = null
    private val screenHistory = ArrayDeque<GlassesScreen>()
    private var switchEntryCount = 0
    private var lastScreenId: String? = null
    private var lastGesture: String? = null
    private var lastUserInputMs = 0L

    private var voiceCommands: VoiceCommandCenter? = null
    private var lastVoiceIntent: String? = null
    private var lastVoicePlan: String? = null
    private var lastVoiceResult: String? = null
    private var lastVoiceGeneratePrompt: VoicePrompt = VoicePrompt.entries.first()

    private var debugFacts: GlassesFacts? = null
    private var debugFileStatus: GlassesFileStatus? = null

    private var pendingDump = false
    private var dumpScheduled = false

    private val singlePhoto = GlassesSinglePhotoStore()
    private var singleRunId = 0

    private val autoGenPending = GlassesAutoGenPending()
    private var lastAutoGenAction: String? = null

    // Does nothing unless the phase is STARTED, so the self-reposting tick idles harmlessly in
    // other phases. Order matters: notices and screen overrides are settled before the screen is
    // chosen, so one pass renders the final state.
    private fun renderNow(full: Boolean) {
        if (phase != GlassesPhase.STARTED) return
        val facts = snapshotFacts()
        val summary = snapshotSummary()
        if (lastNotice != null && nowMs() >= noticeUntilMs) lastNotice = null
        // An auto notice screen never expires while sleep is in NOTICE_INTERRUPT. The timer is
        // only checked once that phase ends.
        if (autoNoticeScreen && sleep.phase != SleepPhase.NOTICE_INTERRUPT) {
            // An automatically shown notice screen has expired: restore the screen it replaced.
            if (nowMs() - noticeScreenShownAtMs >= noticeScreenTtlMs) {
                autoNoticeScreen = false
                manualScreen = noticeReturnScreen
                noticeReturnScreen = null
                // Resets to the 3000 ms default so a custom duration from one notice does not
                // carry into the next.
                noticeScreenTtlMs = 3_000L
            }
        }
        // Only while awake and not covering an auto notice. For example, last input at 10 000 ms
        // means the manual screen is dropped on the first pass at or after 18 000 ms.
        if (sleep.phase == SleepPhase.AWAKE && manualScreen != null &&
            !autoNoticeScreen && nowMs() - lastUserInputMs >= 8_000L
        ) {
            diag.log("INPUT", "idle 8000ms; return to auto root")
            manualScreen = null
            screenHistory.clear()
            switchEntryCount = 0
        }

        // Latched, so it notifies once per low-battery episode. The latch clears as soon as facts
        // stop reporting low battery, so the next drop notifies again.
        if (facts.lowBattery && !lowBatteryNotified) {
            lowBatteryNotified = true
            val n = GlassesNotice(R.string.glasses_notice_low_battery)
            lastNotice = n
            noticeUntilMs = nowMs() + 3_000L
            interruptSleepForNotice()
            showNoticeScreenFor(R.string.glasses_notice_low_battery)
            _notice.postValue(lastNotice)
        } else if (!facts.lowBattery) {
            lowBatteryNotified = false
        }

        val screen = GlassesScreenSelector.current(manualScreen, facts)
        val screenChanged = screen.id != lastScreenId
        val state = buildState(screen, facts, summary)
        // A full redraw happens when requested or when the screen id differs from the last pass.
        // Otherwise the renderer may do a partial update.
        renderer.render(state, full || screenChanged)
        // Recorded after rendering so the next pass compares against what was actually drawn.
        lastScreenId = screen.id

        if (pendingDump) scheduleDump()
    }

    // Coalesces dump requests: any number of renders within 700 ms produce one dump. pendingDump
    // is checked again when the callback fires, so a request cleared in the meantime writes
    // nothing.
    private fun scheduleDump() {
        if (dumpScheduled) return
        dumpScheduled = true
        mainHandler.postDelayed({
            dumpScheduled = false
            if (pendingDump) {
                pendingDump = false
                writeScreenDump()
            }
        }, 700L)
    }

    private fun writeScreenDump() {
        // diag.log returns Unit, so this logs and leaves when there is no session.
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

    // observeForever is not tied to a lifecycle and needs an explicit remove. The flag keeps start
    // and stop idempotent, so the observer is never added twice or removed unmatched.
    private fun startGenerationObserver() {
        if (generationObserved) return
        generationObserved = true
        GenerationController.result.observeForever(generationResultObserver)
    }

    private fun stopGenerationObserver() {
        if (!generationObserved) return
        generationObserved = false
        // Stopping also resets autoSendRunId to 0.
        autoSendRunId = 0
        GenerationController.result.removeObserver(generationResultObserver)
    }

    private fun startRenderTick() {
        // Clears any queued tick first, so repeated starts never run two tick chains. The first
        // tick comes 1 s later.
        mainHandler.removeCallbacks(renderTick)
        mainHandler.postDelayed(renderTick, 1_000)
    }

    private fun stopRenderTick() {
        mainHandler.removeCallbacks(renderTick)
    }

    private fun post(block: () -> Unit) {
        // On the main thread the block runs inline before post returns. From any other thread it
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun writeReport(tag: String, extra: String = "") {
        val text = buildString {
            appendLine("phase=$phase blocker=$blocker close=$closeReason lastError=$lastError")
            appendLine("summary=${GlassesDeviceFacts.summary}")
            appendLine("session=${session != null}")
            appendLine("screen=${currentScreen().id} stack=${screenHistory.size} lastGesture=$lastGesture")
            appendLine("input aiWake=${input.aiWakeCount} interrupt=${input.interruptCount}")
            appendLine("voice enabled=${prefs.listenEnabled} status=${voice?.status()}")
            appendLine("nlu intent=${lastVoiceIntent ?: "-"} plan=${lastVoicePlan ?: "-"} result=${lastVoiceResult ?: "-"} confirm=${voiceCommands?.hasPendingConfirmation() == true}")
            val sleepReturn = sleep.returnScreen?.id ?: "auto"
            appendLine("sleep phase=${sleep.phase} return=$sleepReturn autoSleep=${prefs.autoSleep} dimmed=${prefs.brightnessDimmed}")
            appendLine("keepalive mode=${listenMode()} status=${keepAlive?.status()}")
            queuePort()?.let {
                appendLine("queue size=${it.queueSize()} capacity=${it.capacity()} blocked=${it.hasBlockingMaterial()}")
            } ?: appendLine("queue port=null")
            appendLine("p3 mode=${captureMode().id} single=${singlePhoto.hasPhoto()} singleRun=$singleRunId autoGen=${prefs.autoGen} autoGenAction=$lastAutoGenAction autoGenPending=${autoGenPending.pending()?.name ?: "-"} fullPolicy=${GlassesPhotoQueuePolicy.FULL_POLICY} generatePrompt=${lastVoiceGeneratePrompt.name}")
            // A blank extra adds no line.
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

        fun create(context: Context): GlassesSessionController {
            // Only the application context is kept, so the controller outlives any Activity passed
            // in.
            val appContext = context.applicationContext
            val diag = GlassesDiag()
            // If the context is not CUSO4Application, aggregator and actions are null and no voice
            // commands or auto sender are attached. The voice port is still created.
            val app = appContext as? CUSO4Application
            val voicePort = ExtGlassesVoicePort(appContext)
            val controller = GlassesSessionController(
                context = appContext,
                auth = GlassesAuthPort(appContext, diag),
                diag = diag,
                permissions = AndroidGlassesPermissions(appContext),
                aggregator = if (app != null) {
                    GlassesStatusAggregator(
                        bleClient = app.bleClient,
                        fileTransfer = app.fileTransferManager,
                        prefs = app.preferenceHelper,
                        outputDir = app::outputDir,
                        statusPort = app.glassesLatestCu,
                    )
                } else {
                    null
                },
                actions = app?.let { AppGlassesDeviceActions(it) },
                voice = voicePort,
                io = CxrSessionIo(diag),
                keepAlive = AndroidGlassesKeepAlive(appContext),
            )
            // Set after construction because the listener is a member of the controller.
            voicePort.setListener(controller.voiceListener)
            if (app != null) {
                // The same host serves as both the voice command host and the auto sender.
                val host = AppVoiceCommandHost(app, controller)
                controller.attachVoiceCommands(VoiceCommandCenter(host))
                controller.attachAutoSender(host)
            }
            return controller
        }
    }
}

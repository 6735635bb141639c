package com.fenranix.cuso4__v1.glasses

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.glasses.voice.VoiceCommandCenter
import com.fenranix.cuso4__v1.glasses.voice.VoiceReply
import kotlin.collections.ArrayDeque

class GlassesSessionController(
    private val prefs: GlassesPrefs,
    private val diag: GlassesDiag,
    private val nowMs: () -> Long,
    private val sessionIo: GlassesSessionIo?
) {
    private val _notice = MutableLiveData<GlassesNotice?>(null)

    @Volatile
    private var phase = GlassesPhase.IDLE

    private val screenHistory = ArrayDeque<GlassesScreen>()

    private var lastNotice: GlassesNotice? = null

    private var sleep = SleepState()

    private var autoNoticeScreen = false

    private var manualScreen: GlassesScreen? = null

    private var noticeReturnScreen: GlassesScreen? = null

    private var noticeUntilMs = 0L

    @Volatile
    private var voiceCommandSink: ((String) -> Boolean)? = null

    private var voiceCommands: VoiceCommandCenter? = null

    private var lastVoiceIntent: String? = null

    private var lastVoicePlan: String? = null

    private var lastVoiceResult: String? = null

    private var lastUserInputMs = 0L

    private var debugSwitchAllowed: Boolean? = null

    private var lastGesture: String? = null

    private var lastScreenId: String? = null

    private val wakeReducer = GlassesInputReducer()

    private val wakeTimer = Runnable { onWakeTimer() }

    private val sleepTimer = Runnable {
        advanceSleep(SleepEvent.SleepTimerFired)
    }

    private val noticeTimer = Runnable {
        advanceSleep(SleepEvent.NoticeExpired)
    }

    private val voiceConfirmTimer = Runnable { onVoiceConfirmTimer() }

    private fun advanceSleep(event: SleepEvent) {
        val result = SleepMachine.reduce(
            sleep,
            event,
            nowMs = nowMs(),
            autoSleep = prefs.autoSleep,
            currentScreen = currentScreen()
        )
        // The new state is stored before the effects run, because the effects read
        // sleep.returnScreen and sleep.noticeUntilMs from it.
        sleep = result.state
        if (result.effects.isNotEmpty()) {
            applySleepEffects(result.effects)
        }
    }

    private fun applySleepEffects(effects: List<SleepEffect>) {
        for (effect in effects) {
            when (effect) {
                SleepEffect.ENTER_SLEEP -> {
                    // Both timers are cancelled even when the session is not started, so neither
                    // can fire into a stopped session.
                    mainHandler.removeCallbacks(sleepTimer)
                    mainHandler.removeCallbacks(noticeTimer)
                    if (phase == GlassesPhase.STARTED) {
                        manualScreen = GlassesScreen.Sleep
                        autoNoticeScreen = false
                        noticeReturnScreen = null
                        stopRenderTick()
                        dimBrightness()
                        lastScreenId = null
                        renderNow(full = true)
                        diag.log("SLEEP", "enter return=${sleep.returnScreen?.id ?: "auto"} screen=${GlassesScreen.Sleep.id}")
                    }
                }
                SleepEffect.EXIT_SLEEP -> {
                    mainHandler.removeCallbacks(sleepTimer)
                    mainHandler.removeCallbacks(noticeTimer)
                    // Brightness is restored before the phase check, so leaving sleep undims the
                    // glasses even when the session is no longer started.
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
                // Unlike a full exit, a notice interrupt keeps the notice bookkeeping and
                // schedules the notice timer instead of the sleep timer.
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

    private fun dimBrightness() {
        val io = sessionIo
        // The dimmed flag blocks a second dim. Restoring therefore always uses the stored
        // glassesBrightness rather than whatever level was active.
        if (io == null || prefs.brightnessDimmed) return
        // The flag is set before the call and rolled back if the call fails, so it is true only
        // while a dim succeeded.
        prefs.brightnessDimmed = true
        val ok = io.setBrightness(0)
        if (!ok) prefs.brightnessDimmed = false
        diag.log("DISPLAY", "sleep brightness=0 ok=$ok")
    }

    private fun restoreBrightnessIfDimmed() {
        val io = sessionIo
        if (io == null || !prefs.brightnessDimmed) return
        val restore = prefs.glassesBrightness
        val ok = io.setBrightness(restore)
        // The flag is cleared only on success, so a failed restore is tried again on the next
        // wake.
        if (ok) prefs.brightnessDimmed = false
        diag.log("DISPLAY", "restore brightness=$restore ok=$ok")
    }

    @Suppress("unused")
    private fun onRenderTick() {
        advanceSleep(SleepEvent.Tick)
        voiceCommands?.onTick(nowMs())?.let { reply ->
            handleVoiceReply(reply)
        }
        publishVoice()
        publishKeepAlive()
    }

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
        showVoiceStatus(text, ttlMs = 11_000L)
    }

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

    private fun handleVoiceReply(reply: VoiceReply) {
        if (phase != GlassesPhase.STARTED) return
        // Each reply cancels the confirmation timer, so at most one deadline is ever pending. Only
        // a Confirm reply schedules a new one.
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
                    ttlMs = 5_000L
                )
            }
            is VoiceReply.Confirm -> {
                lastVoiceIntent = runtime?.lastPlanId
                lastVoiceResult = "confirm"
                diag.log("VOICE", "confirm pending plan=${runtime?.lastPlanId ?: "-"}")
                showVoiceStatus(
                    GlassesVoiceFeedback.promptLine(reply.prompt).res,
                    ttlMs = 10_000L
                )
                // A deadline already in the past fires at once. For example, a deadline of 5_000
                // at now 7_000 gives a wait of 0.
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

    private fun onVoiceConfirmTimer() {
        // The deadline is checked through onTick. Its reply, for example Cancelled, is handled
        // like any other reply.
        voiceCommands?.onTick(nowMs())?.let { reply ->
            handleVoiceReply(reply)
        }
    }

    @Suppress("unused")
    private fun handleVoiceCommandFailed(failure: VoiceCommandFailure) {
        if (phase != GlassesPhase.STARTED) return
        advanceSleep(SleepEvent.Activity)
        lastUserInputMs = nowMs()
        diag.log("VOICE", "command failed=${failure.name}")
        val text = GlassesVoiceFeedback.failureRes()
        showVoiceStatus(text, ttlMs = 3_000L)
    }

    private fun showVoiceStatus(@StringRes res: Int, ttlMs: Long, vararg args: Any) {
        if (phase != GlassesPhase.STARTED) return
        // Sleep is interrupted first so the notice is drawn on an undimmed, ticking display.
        interruptSleepForNotice()
        val notice = GlassesNotice(res, null, args.toList())
        lastNotice = notice
        // For example, a 3_000 ms ttl shown at 10_000 keeps the notice until 13_000.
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

    private fun interruptSleepForNotice() {
        // An awake display only resets its idle countdown. Any other sleep phase goes through the
        // sleep machine.
        if (sleep.phase == SleepPhase.AWAKE) {
            markActivity()
        } else {
            advanceSleep(SleepEvent.NoticeShown)
        }
    }

    fun showScreen(screen: GlassesScreen) {
        // The glasses are woken before manualScreen is set. An exit from sleep assigns
        // sleep.returnScreen, and that would otherwise overwrite the chosen screen.
        if (sleep.phase != SleepPhase.AWAKE) advanceSleep(SleepEvent.Wake)
        manualScreen = screen
        // A manual choice starts a fresh back stack.
        screenHistory.clear()
        autoNoticeScreen = false
        noticeReturnScreen = null
        lastUserInputMs = nowMs()
        markActivity()
        diag.log("SCREEN", "manual screen=${screen.id}")
        renderNow(full = true)
    }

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

    /**
     * A null manualScreen leaves the choice to the selector, which works from the current facts.
     * The logs call this "auto".
     */
    fun currentScreen(): GlassesScreen =
        GlassesScreenSelector.current(manualScreen, snapshotFacts())

    @Suppress("unused")
    internal fun debugInjectWake(times: Int) {
        // Only one or two presses are simulated. The second comes 90 ms later so that it counts as
        // a double press.
        val count = times.coerceIn(1, 2)
        diag.log("DEV", "inject AI key x$count")
        handleWake()
        if (count == 2) {
            mainHandler.postDelayed({ handleWake() }, 90L)
        }
    }

    @Suppress("unused")
    internal fun debugInjectBack() {
        diag.log("DEV", "inject AI interrupt")
        handleInterrupt(active = true)
    }

    internal fun setSwitchAllowedForDebug(allowed: Boolean) {
        debugSwitchAllowed = allowed
        diag.log("DEV", "allow glasses switch=$allowed")
    }

    private fun handleWake() {
        if (phase != GlassesPhase.STARTED) {
            wakeReducer.reset()
            return
        }
        // While asleep, the AI key only wakes the glasses. The reducer is reset and its timer
        // dropped so the press does not start a gesture.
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

    private fun onWakeTimer() {
        // If the session stopped while the timer was pending, the half-read gesture is discarded.
        if (phase != GlassesPhase.STARTED) {
            wakeReducer.reset()
            return
        }
        applyWakeStep(wakeReducer.onTimer(nowMs()))
    }

    private fun applyWakeStep(step: GlassesWakeStep) {
        when (step) {
            GlassesWakeStep.Idle -> Unit
            is GlassesWakeStep.Wait -> {
                mainHandler.removeCallbacks(wakeTimer)
                // The timer is re-armed instead of stacked, so only the latest wait is pending.
                mainHandler.postDelayed(wakeTimer, step.delayMs)
            }
            is GlassesWakeStep.Emit -> {
                mainHandler.removeCallbacks(wakeTimer)
                dispatchGesture(step.gesture)
                // An emitted gesture may ask for one more timer step, for example to finish a
                // sequence.
                step.nextDelayMs?.let { mainHandler.postDelayed(wakeTimer, it) }
            }
        }
    }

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
            GlassesIntent.Retry -> {
                diag.log("INPUT", "retry render (no connect from glasses)")
                renderNow(full = true)
            }
            GlassesIntent.ShowCamera -> pushScreen(GlassesScreen.Camera)
            GlassesIntent.DismissNotice -> closeNoticeScreen()
            GlassesIntent.Back -> handleInterrupt(active = true)
        }
    }

    private fun handleInterrupt(active: Boolean) {
        // Back does nothing unless it is active and the session is started.
        if (!active || phase != GlassesPhase.STARTED) return
        wakeReducer.reset()
        mainHandler.removeCallbacks(wakeTimer)
        lastUserInputMs = nowMs()
        // When asleep, back only wakes the glasses and does not navigate.
        if (sleep.phase != SleepPhase.AWAKE) {
            diag.log("INPUT", "interrupt wakes sleep")
            advanceSleep(SleepEvent.Wake)
            return
        }
        markActivity()
        diag.log("INPUT", "interrupt/back screen=${currentScreen().id}")
        // An automatic notice screen is closed first. Otherwise one screen is popped, and false
        // means the auto root is already showing.
        if (autoNoticeScreen) closeNoticeScreen()
        else if (!popScreen()) diag.log("INPUT", "back ignored (already auto root)")
    }

    companion object
}

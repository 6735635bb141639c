package com.fenranix.cuso4__v1.glasses

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.qualerix.cxr.session.AiInterceptMode
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.ISessionLifecycleCbk
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionConfig
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.SessionStats
import com.qualerix.cxr.session.SessionTimeouts
import com.qualerix.cxr.session.SessionType
import com.qualerix.cxr.session.TerminatingReason

// This file shows one part of the GlassesSessionController class: the code that starts,
// runs and closes the glasses session and reacts to its connect, start, pause, resume,
// termination, close, auth and photo events. The members it uses from other parts are:
//   private fun getMainHandler(): Handler
//   fun captureMode(): GlassesCaptureMode
//   private fun finishVoicePhoto(ok: Boolean)
//   fun capturePhoto(): Boolean
//   private fun queuePort(): GlassesQueuePort?
//   private fun startVoiceAndAudio()
//   private fun stopVoiceAndAudio()
//   private fun resetSleep()
//   private fun scheduleSleepTimer()
//   private fun restoreBrightnessIfDimmed()
//   fun currentScreen(): GlassesScreen
//   private fun handleAppendOutcome(photo: GlassesPhoto, outcome: GlassesAppendResult)
//   private fun scheduleProbe(stage: String)
//   private fun transition(event: GlassesEvent)
//   private fun publish()
//   private fun block(newBlocker: GlassesBlocker, notice: GlassesNotice)
//   private fun notice(res: Int, devDetail: String? = null, vararg args: Any)
//   private fun renderNow(full: Boolean)
//   private fun startGenerationObserver()
//   private fun stopGenerationObserver()
//   private fun startRenderTick()
//   private fun stopRenderTick()
//   private fun post(block: () -> Unit)
//   private fun writeReport(tag: String, extra: String? = null)
class GlassesSessionController(
    private val auth: GlassesAuthPort,
    private val renderer: GlassesScreenRenderer,
    private val photos: GlassesPhotoSource,
    private val input: GlassesInputRouter,
    private val prefs: GlassesPrefs,
    private val diag: GlassesDiag,
    private val aggregator: GlassesStatusAggregator? = null,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val sessionIo: GlassesSessionIo? = null,
) {

    private val _notice = MutableLiveData<GlassesNotice>()
    val notice: LiveData<GlassesNotice> = _notice

    // Volatile so a read on another thread sees the latest phase.
    @Volatile
    private var phase: GlassesPhase = GlassesPhase.IDLE

    private var blocker: GlassesBlocker? = null

    private var lastPausedReason: PausedReason? = null
    private var closeReason: CloseReason? = null
    private var lastError: SessionErrorCode? = null

    private var autoCaptureOnStart = false
    private var autoNoticeScreen = false
    private var bgHintShown = false
    private var debugSwitchAllowed: Boolean? = null
    private var lastNotice: GlassesNotice? = null
    private var lastUserInputMs = 0L
    private var lowBatteryNotified = false
    private var manualScreen: GlassesScreen? = null
    private var noticeReturnScreen: GlassesScreen? = null
    private var pendingDump = false
    private var switchEntryCount = 0
    private val screenHistory = ArrayDeque<GlassesScreen>()
    private var lastVoiceCapturePrompt: VoicePrompt? = null

    private val wakeReducer = GlassesInputReducer(nowMs)
    private val wakeTimer = Runnable { dispatchInput(GlassesInputEvent.WakeTick) }
    private val singlePhoto = GlassesSinglePhotoStore()
    private val autoGenPending = GlassesAutoGenPending()
    private var lastAutoGenAction: String = "-"

    // Probes only while STARTED. It is registered in handleStarted and handleResumed, and cleared
    // on pause, termination and close.
    private val deviceFactsListener: () -> Unit = {
        if (phase == GlassesPhase.STARTED) scheduleProbe("device_change")
    }

    private var shotCount = 0
    private var lastShotIndex = 0
    private var lastScreenId: String? = null

    // Any phase other than IDLE means a start is already under way, so Connecting is returned
    // without a second create. AuthSucceeded is sent before the token is read, so a null or blank
    // token has to move the state back with AuthFailed.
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

        val config = SessionConfig(
            sessionType = SessionType.CUSTOM_VIEW,
            assetPathName = "",
            aiInterceptMode = AiInterceptMode.BLOCK_AI,
            startLongDelayTime = 5_000L,
            sessionTimeouts = SessionTimeouts(),
            viewData = renderer.initialViewData(),
            iconData = null,
            iconZipPath = null,
            audioDecodeParams = null,
        )
        diag.log(
            "SESSION",
            "SessionConfig CUSTOM_VIEW/BLOCK_AI viewData=${config.viewData?.length ?: 0}B noIcons"
        )

        // Any session the manager still holds is closed before create. A failure there is ignored
        // so it cannot stop the new start.
        runCatching { auth.currentManagerOrNull()?.session?.close() }

        val created = try {
            auth.manager().create(config)
        } catch (t: Throwable) {
            diag.log("SESSION", "create failed: ${t.javaClass.simpleName}")
            cleanupFailedStart(null)
            return GlassesStart.Failed(null)
        }

        // The session is stored and the callback registered before connect is sent, because the
        // connect result arrives only through onConnectResult.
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
            diag.log("SESSION", "connect threw: ${t.javaClass.simpleName}")
            cleanupFailedStart(null)
            return GlassesStart.Failed(null)
        }
        return GlassesStart.Connecting
    }

    private var session: CxrSession? = null

    // Every callback is re-posted with post, so the handlers below are not run on the callback
    // thread. Each handler checks phase or session because an event can arrive after the state it
    // belongs to has moved on.
    private val lifecycleCallback = object : ISessionLifecycleCbk {
        override fun onConnectResult(
            success: Boolean,
            errorCode: SessionErrorCode?
        ) = post { handleConnectResult(success, errorCode) }

        override fun onSessionStarted() = post { handleStarted() }
        override fun onSessionPaused(reason: PausedReason) = post { handlePaused(reason) }
        override fun onSessionResumed() = post { handleResumed() }
        override fun onSessionTerminating(reason: TerminatingReason, gracePeriodMs: Long) =
            post { handleTerminating(reason, gracePeriodMs) }

        override fun onSessionClosed(reason: CloseReason, stats: SessionStats?) =
            post { handleClosed(reason) }
    }

    // Tears down a start that never reached onSessionStarted. The field is cleared and the
    // callback removed before close, so a late onSessionStarted finds no session and is dropped.
    // The failure is reported once, through ConnectFailed and the mapped blocker and notice,
    // rather than through handleClosed. A null code means create or connect threw.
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

    // Acts only while STARTING. Success only advances the state; session work begins in
    // onSessionStarted.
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

    // Guarded by the session field rather than by phase. Every per-session counter and the screen
    // history are reset, so shot numbering and notice state start fresh for each session. The
    // renderer is attached again even though startSession already attached it.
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
        // One-shot flag. It is cleared before the capture is scheduled, so a later start does not
        // capture again. The capture runs 1500 ms after start.
        if (autoCaptureOnStart) {
            autoCaptureOnStart = false
            getMainHandler().postDelayed({ capturePhoto() }, 1500L)
        }
    }

    // Only a started session can pause. The wake timer and the device listener are dropped so
    // nothing ticks while paused.
    private fun handlePaused(reason: PausedReason) {
        if (phase != GlassesPhase.STARTED) {
            diag.log("SESSION", "onSessionPaused ignored (phase=$phase)"); return
        }
        lastPausedReason = reason
        transition(GlassesEvent.SessionPaused(reason))
        stopRenderTick()
        getMainHandler().removeCallbacks(wakeTimer)
        wakeReducer.reset()
        GlassesDeviceFacts.listener = null
        stopVoiceAndAudio()
        restoreBrightnessIfDimmed()
        resetSleep()
        notice(R.string.glasses_paused, "paused=${reason.name}")
    }

    // Unlike handleStarted, this keeps counters, screen history and notice state across the pause.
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

    // There is no phase check and no detach here. This only stops active work during the grace
    // period; the session is released in handleClosed.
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

    // A second close is ignored, as is a close after a failed start has returned the phase to
    // IDLE. The session field is cleared early, so an onSessionStarted posted during teardown is
    // dropped.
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
        getMainHandler().removeCallbacks(wakeTimer)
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
        // A close by the user or by the glasses leaves nothing blocking the next start. Any other
        // reason maps to a blocker.
        blocker = when (reason) {
            CloseReason.USER_CLOSED, CloseReason.GLASSES_EXIT -> null
            else -> GlassesErrorMapper.blockerFor(reason)
        }
        lastError = null
        publish()
        _notice.postValue(GlassesErrorMapper.noticeFor(reason))
        writeReport("closed")
    }

    // The blocker is cleared and published before startSession, so observers no longer see the
    // auth blocker while connecting.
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

    // shotCount counts every photo received in this session, including ones the queue later
    // refuses. It is reset on start and close. After three photos, lastShotIndex is 3.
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

        when (photoLane(captureMode())) {
            GlassesPhotoLane.SINGLE_SLOT -> handleSinglePhoto(photo)
            GlassesPhotoLane.MULTI_QUEUE -> handleMultiPhoto(photo)
        }

        renderNow(full = false)
    }

    // The single slot keeps only the newest file, and the queue is cleared before this append. A
    // missing port fails the voice capture with FAIL_NOT_READY but leaves the file on disk.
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
        // The append waits up to 1000 ms. Its outcome is posted back so handleAppendOutcome runs
        // the same way as the lifecycle handlers.
        port.appendPhoto(photo.file, timeoutMs = 1_000L, clearBeforeAppend = true) { outcome ->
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
        val clearFlag = if (mode == GlassesCaptureMode.SINGLE) true else {
            // If the check throws, the photo is appended without clearing the queue.
            val active = runCatching { port.hasBlockingMaterial() }.getOrDefault(false)
            active
        }
        diag.log("PHOTO", "multi append clear=$clearFlag (queue=${port.queueSize()}/${port.capacity()})")
        port.appendPhoto(photo.file, clearBeforeAppend = clearFlag) { outcome ->
            post { handleAppendOutcome(photo, outcome) }
        }
        scheduleProbe("after_photo")
    }

}

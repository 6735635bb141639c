package com.fenranix.cuso4__v1.glasses

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode

/**
 * Drives the glasses session phase machine and turns capture, append and auto-generation results
 * into status, notices, reports and voice prompts.
 */
internal class GlassesSessionController(
    private val auth: GlassesAuthPort,
    private val diag: GlassesDiag,
    private val renderer: GlassesScreenRenderer,
    private val photos: GlassesPhotoSource,
    private val aggregator: GlassesStatusAggregator?,
    private val prefs: GlassesPrefs,
    private val nowMs: () -> Long,
    private val _status: MutableLiveData<GlassesStatus>,
    private val _notice: MutableLiveData<GlassesNotice?>,
    private val notice: LiveData<GlassesNotice?>,
    private val directory: GlassesDeviceDirectory,
    private val autoGenPending: GlassesAutoGenPending
) {

    /**
     * Time the current phase was entered; every transition resets it, even when the phase stays
     * the same.
     */
    private var sinceMs: Long = nowMs()
    private var blocker: GlassesBlocker? = null
    private var lastShotIndex: Int = 0
    private var lastError: SessionErrorCode? = null
    private var lastPausedReason: PausedReason? = null
    private var closeReason: CloseReason? = null
    private var shotCount: Int = 0
    /**
     * Volatile so reads from posted callbacks and other threads see the latest phase write.
     */
    @Volatile
    private var phase: GlassesPhase = GlassesPhase.IDLE
    private var debugFacts: GlassesFacts? = null
    private var debugSummary: GlassesDeviceSummary? = null
    private var debugFileStatus: GlassesFileStatus? = null
    private var debugModeOverride: GlassesCaptureMode? = null
    private var manualScreen: GlassesScreen? = null
    private var lastNotice: GlassesNotice? = null
    private var autoNoticeScreen: Boolean = false
    private var noticeReturnScreen: GlassesScreen? = null
    private var noticeScreenShownAtMs: Long = 0L
    private var noticeScreenTtlMs: Long = 0L
    private var noticeUntilMs: Long = 0L
    private var devFlow: Boolean = false
    private var probeScheduled: Boolean = false
    private var autoSendRunId: Int = 0
    private var lastAutoGenAction: String? = null
    /** 本次语音拍照最终播报的提示。*/
    private var lastVoiceCapturePrompt: VoicePrompt? = null

    /** 照片入队结果 → 对应提示、报告与语音播报；成功时再触发多条自动生成判定。*/
    private fun handleAppendOutcome(photo: GlassesPhoto, outcome: GlassesAppendResult) {
        when (outcome) {
            is GlassesAppendResult.Ok -> {
                diag.log("PHOTO", "appended queue index=${outcome.index} total=${outcome.total} file=${photo.file.name}")
                notice(R.string.glasses_notice_added_queue, null, outcome.total)
                writeReport("photo_queue", "index=${outcome.index} total=${outcome.total}")
                // The voice capture is finished before auto-generation is requested, so the
                // capture result is announced whatever generation then does.
                finishVoicePhoto(ok = true)
                requestAutoGen(GlassesAutoGenKind.MULTI)
            }
            is GlassesAppendResult.Rejected -> {
                diag.log("PHOTO", "append rejected: ${outcome.reason.name}")
                val prompt = when (outcome.reason) {
                    GlassesAppendReject.IMAGE_FAILED -> VoicePrompt.FAIL_CAPTURE
                    else -> VoicePrompt.FAIL_GENERIC  // 其余拒绝原因泛化播报
                }
                // This must be set before finishVoicePhoto, which closes the pending announcement.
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
        // Runs after both branches, so the glasses screen reflects either outcome right away.
        renderNow()
    }

    /** 一次拍照事件 → 自动生成判定；需要即时生成时启动，生成进行中则延后。*/
    private fun requestAutoGen(kind: GlassesAutoGenKind): GlassesAutoGenAction {
        // Outside STARTED, no deferred request may survive, so pending auto-generation is dropped,
        // not just skipped.
        if (phase != GlassesPhase.STARTED) {
            autoGenPending.clear()
            lastAutoGenAction = "skip:notStarted"
            return GlassesAutoGenAction.Off
        }
        val action = autoGenPending.onPhoto(
            prefs.getAutoGen(),
            GenerationController.isRunning(),
            kind
        )
        lastAutoGenAction = when (action) {
            GlassesAutoGenAction.Off -> "off:${kind.name}"
            is GlassesAutoGenAction.Pending -> "pending:${kind.name}"
            GlassesAutoGenAction.GenerateNow -> "now:${kind.name}"
        }
        diag.log("AUTOGEN", "photo kind=${kind.name} action=$lastAutoGenAction running=${GenerationController.isRunning()} owner=${GenerationController.activeOwner()}")
        // Off and Pending need no start attempt; only GenerateNow goes on to start a generation.
        if (action == GlassesAutoGenAction.Off || action is GlassesAutoGenAction.Pending) return action

        when (kind) {
            GlassesAutoGenKind.SINGLE -> {
                val single = startSingleGeneration()
                // Only an "already running" denial is deferred for a later retry; any other denial
                // drops the request.
                if (single is GlassesSingleStart.Denied && single.prompt == VoicePrompt.FAIL_ALREADY_RUNNING) {
                    autoGenPending.defer(kind)
                    lastAutoGenAction = "defer:${kind.name}"
                }
            }
            GlassesAutoGenKind.MULTI -> {
                // A failed start is deferred only while another generation is running. The caller
                // still gets GenerateNow even when the request was deferred.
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
        if (phase != GlassesPhase.STARTED) return false
        if (GenerationController.isRunning()) return false
        val port = queuePort() ?: return false
        // An exception from generate() counts as not accepted.
        val ok = runCatching { port.generate() }.getOrDefault(false)
        diag.log("AUTOGEN", "multi generate accepted=$ok queue=${port.queueSize()}/${port.capacity()}")
        // The run id is recorded only for accepted runs.
        if (ok) autoSendRunId = GenerationController.currentRunId()
        return ok
    }

    private fun handlePhotoFailure(failure: GlassesPhotoFailure) {
        val desc = describe(failure)
        diag.log("PHOTO", "failed: $desc")
        val res = when (failure) {
            GlassesPhotoFailure.Timeout -> R.string.glasses_photo_timeout
            GlassesPhotoFailure.Busy -> R.string.glasses_busy
            GlassesPhotoFailure.NotArmed -> R.string.glasses_not_ready
            else -> R.string.glasses_photo_failed
        }
        // NotArmed and every other failure share FAIL_CAPTURE; only Busy gets its own prompt.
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
        // Probes exist only in the developer flow. The flag stops a second probe from being queued
        // while it is set.
        if (!devFlow || probeScheduled) return
        probeScheduled = true
        getMainHandler().postDelayed({ runProbe(stage) }, 500L)
    }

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
            getMainHandler().postDelayed({
                // The phase is checked again after the delay because the session may have left
                // STARTED in the meantime.
                if (phase == GlassesPhase.STARTED) {
                    diag.log("DEV", "second photo after probe (verify SDK image callback restored)")
                    capturePhoto()
                }
            }, 1500L)
        }
    }

    // ---------- phase machine driver ----------
    private fun transition(event: GlassesEvent) {
        val from = phase
        val t = GlassesPhaseMachine.reduce(from, event)
        phase = t.phase
        sinceMs = nowMs()
        diag.log("STATE", "${from.name} -> ${t.phase.name} event=${event.javaClass.simpleName} effects=${t.effects.joinToString(",")}")
        for (effect in t.effects) when (effect) {
            GlassesEffect.STOP_RENDERING -> renderer.suspend()
            GlassesEffect.CLEAR_TOKEN -> auth.clearToken("event:${event.javaClass.simpleName}")
            GlassesEffect.CANCEL_PHOTO -> photos.cancel("state:${t.phase.name}")
            // No work is needed here because publish() always runs after the effects.
            GlassesEffect.PUBLISH_STATUS -> { /* publish below */ }
        }
        publish()
    }

    private fun publish() {
        val debugText = if (DeveloperMode.isEnabled()) buildString {
            append("phase=").append(phase.name)
            blocker?.let { append(" blocker=").append(it.javaClass.simpleName) }
            closeReason?.let { append(" close=").append(it.name) }
            lastError?.let { append(" code=").append(it.name).append("(").append(it.code).append(")") }
            lastPausedReason?.let { append(" paused=").append(it.name) }
        } else null
        // A paused reason is reported only while PAUSED, so a stale one never shows in other
        // phases.
        val pausedReason = if (phase == GlassesPhase.PAUSED) lastPausedReason else null
        // setValue is used here, so publish() must run on the main thread. Notices are posted with
        // postValue instead.
        _status.value = GlassesStatus(
            phase = phase,
            blocker = blocker,
            closeReason = closeReason,
            sinceMs = sinceMs,
            deviceName = GlassesDeviceFacts.summary.currentName,
            errorCode = lastError,
            pausedReason = pausedReason,
            debugSummary = debugText
        )
    }

    private fun block(newBlocker: GlassesBlocker?, notice: GlassesNotice?) {
        blocker = newBlocker
        publish()
        if (notice != null) _notice.postValue(notice)
    }

    /**
     * devDetail comes before the vararg, so callers that pass format args must pass devDetail
     * explicitly, even as null.
     */
    private fun notice(res: Int, devDetail: String? = null, vararg args: Any) {
        val notice = GlassesNotice(res, devDetail, args.toList())
        lastNotice = notice
        // The notice text stays current for 3 s. For example, if it is raised at 10 000 ms, it
        // lasts until 13 000 ms.
        noticeUntilMs = nowMs() + 3_000L
        // The screen is taken over only while STARTED and only for notices the policy marks.
        // Otherwise the notice just counts as activity.
        if (phase == GlassesPhase.STARTED && GlassesNoticePolicy.demandsScreen(res)) {
            // 提示需要占屏：若正休眠则先唤醒，再切到提示页
            interruptSleepForNotice()
            showNoticeScreenFor(res, args)
        } else {
            markActivity()
        }
        _notice.postValue(notice)
        post { renderNow() }
    }

    private fun showNoticeScreenFor(res: Int, args: Array<out Any>, ttlMs: Long = 3_000L) {
        // The return screen is saved only when no auto notice is already showing. This way chained
        // notices go back to the original screen, not to an earlier notice.
        if (!autoNoticeScreen) noticeReturnScreen = manualScreen
        manualScreen = GlassesScreen.Notice(GlassesText(res, args.toList()))
        autoNoticeScreen = true
        noticeScreenShownAtMs = nowMs()
        noticeScreenTtlMs = ttlMs
    }

    private fun snapshotFacts(): GlassesFacts {
        val base = aggregator?.snapshot() ?: GlassesFacts()
        // Debug facts override the base facts, but live progress fields are always taken from the
        // real snapshot.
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
        val withFile = if (debugFile != null) {
            withPhase.copy(
                generating = debugFile == GlassesFileStatus.GENERATING,
                generated = when (debugFile) {
                    GlassesFileStatus.NOT_GENERATED -> false
                    // GENERATING leaves the previous generated flag as it was.
                    GlassesFileStatus.GENERATING -> withPhase.generated
                    GlassesFileStatus.GENERATED, GlassesFileStatus.SENT -> true
                },
                sent = debugFile == GlassesFileStatus.SENT
            )
        } else withPhase
        // With no queue port, the queue reads as empty and unavailable.
        val port = queuePort() ?: return withFile.copy(
            queueSize = 0,
            capacity = 0,
            hasBlockingMaterial = false,
            queueAvailable = false
        )
        return withFile.copy(
            queueSize = runCatching { port.queueSize() }.getOrDefault(0),
            capacity = runCatching { port.capacity() }.getOrDefault(0),
            hasBlockingMaterial = runCatching { port.hasBlockingMaterial() }.getOrDefault(true),   // 取不到时按有材料处理
            queueAvailable = true
        )
    }

    private fun snapshotSummary(): GlassesDeviceSummary = debugSummary ?: GlassesDeviceFacts.summary

    private fun buildState(screen: GlassesScreen, facts: GlassesFacts, summary: GlassesDeviceSummary): GlassesUiState =
        GlassesScreenContent.build(
            screen = screen,
            facts = facts,
            summary = summary,
            prefs = GlassesPrefsSnapshot(
                captureMode = debugModeOverride ?: prefs.getCaptureMode(),
                autoGen = prefs.getAutoGen()
            ),
            notice = lastNotice?.let { GlassesText(it.textRes, it.textArgs) },
            developerMode = DeveloperMode.isEnabled(),
            fileCount = shotCount,
            lastShotIndex = lastShotIndex,
            directory = directory
        )
}

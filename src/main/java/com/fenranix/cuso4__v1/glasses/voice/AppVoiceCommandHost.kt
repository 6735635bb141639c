/*
 * Carries out parsed voice steps: device switching, hardware commands, capture, generation,
 * sending and status, and reports each result through a VoiceActionResult callback. Hardware
 * commands go through hardware(), which checks the connection, runs the suspend gateway call on
 * appScope and posts the boolean back to the main looper. Brightness, backlight and rotation write
 * preferences only after that call succeeds. Generation either starts a single-photo run or
 * triggers the phone queue, then watches GenerationController.result under a timeout. Voice sends
 * and GlassesAutoSender.send share dispatchLatest, which refuses while the distributor is sending
 * and sets app.voiceDispatchActive during a send.
 */
package com.fenranix.cuso4__v1.glasses.voice

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Observer

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.ble.PairedDevice
import com.fenranix.cuso4__v1.glasses.GlassesAutoSender
import com.fenranix.cuso4__v1.glasses.GlassesCaptureMode
import com.fenranix.cuso4__v1.glasses.GlassesDispatchEnv
import com.fenranix.cuso4__v1.glasses.GlassesDispatchFailure
import com.fenranix.cuso4__v1.glasses.GlassesDispatchFeedback
import com.fenranix.cuso4__v1.glasses.GlassesDispatchOutcome
import com.fenranix.cuso4__v1.glasses.GlassesDistributor
import com.fenranix.cuso4__v1.glasses.GlassesPhase
import com.fenranix.cuso4__v1.glasses.GlassesSessionController
import com.fenranix.cuso4__v1.glasses.GlassesSingleStart
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileValidator
import com.fenranix.cuso4__v1.util.CuPlayResult

import java.io.File

import kotlinx.coroutines.launch

/**
 * 语音命令执行宿主，同时作为 [GlassesAutoSender] 提供发送入口
 *
 * - 硬件命令：连接前置 + [CUSO4Application.deviceGateway] 发至设备；
 *   亮度/背光/旋转成功后写偏好
 * - 切换：[GlassesSessionController.onVoiceSwitchTarget] 标目标 →
 *   [ConnectionArbiter.requestUserConnect]
 * - 拍摄/生成/发送：复用 [GlassesSessionController.captureForVoice] /
 *   [GlassesSessionController.startSingleGeneration] /
 *   [CUSO4Application.glassesQueuePort] / [GlassesDistributor.sendLatest]
 */
class AppVoiceCommandHost(
    private val app: CUSO4Application,
    private val controller: GlassesSessionController
) : VoiceCommandHost, GlassesAutoSender {

    /**
     * Hardware results, the distributor's main-thread callbacks and the generation timeout are all
     * posted here, so those results reach their callbacks on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 拍照请求发出后等待回调；同一时间只允许一个 */
    private var photoPending: ((Boolean) -> Unit)? = null

    /**
     * Connects the distributor to the arbiter, device gateway and file helpers; most probes catch
     * exceptions and turn them into false or null.
     */
    private val dispatchEnv = object : GlassesDispatchEnv {
        override fun requestLocalDispatch(): ConnectionArbiter.LocalDispatch =
            app.connectionArbiter.requestLocalDispatch()

        // Delegates to latestCuFile, which tries the latest snapshot before the newest generated
        // file.
        override fun latestFile(): File? = latestCuFile()

        // A validator exception counts as an invalid file.
        override fun validate(file: File): Boolean =
            runCatching { CuFileValidator.validate(file).valid }.getOrDefault(false)

        // The send works on a timestamped copy in cache/glasses, which is registered as a temp
        // file with the app; overwrite = true means two copies made in the same millisecond share
        // one name. Any failure in mkdirs or the copy returns null.
        override fun copySnapshot(source: File): File? = runCatching {
            val dir = File(app.cacheDir, "glasses").apply { if (!exists()) mkdirs() }
            val snapshot = File(dir, "dispatch_${System.currentTimeMillis()}.cu")
            source.copyTo(snapshot, overwrite = true)
            app.registerTempFile(snapshot.absolutePath)
            snapshot
        }.getOrNull()

        // The delete result and any exception are ignored.
        override fun deleteSnapshot(snapshot: File) {
            runCatching { snapshot.delete() }
        }

        // Null when the gateway call throws.
        override fun capacityBytes(): Long? =
            runCatching { app.deviceGateway.userAreaBytes() }.getOrNull()

        override fun batteryPercent(): Int? =
            runCatching { app.deviceGateway.batteryPercent() }.getOrNull()

        // Not wrapped, so an exception from playCu reaches the distributor.
        override suspend fun play(file: File): CuPlayResult =
            app.deviceGateway.playCu(file.absolutePath)
    }

    /**
     * The first runner launches blocks on appScope coroutines; the second posts them to the main
     * looper.
     */
    private val distributor = GlassesDistributor(
        dispatchEnv,
        { block -> app.appScope.launch { block() } },
        { block -> main.post { block() } }
    )

    /**
     * Hardware branches check the connection before calling the device. Any intent not listed
     * fails with FAIL_GENERIC.
     */
    override fun execute(step: VoiceStep, onDone: (VoiceActionResult) -> Unit) {
        when (step.intent) {
            VoiceIntent.SWITCH_CURRENT, VoiceIntent.SWITCH_INDEX,
            VoiceIntent.SWITCH_PREV, VoiceIntent.SWITCH_NEXT -> switchDevice(step, onDone)

            VoiceIntent.PAUSE -> {
                if (!connected()) {
                    fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
                    return
                }
                // Passing true pauses and false resumes; hardware() checks the connection again
                // before it launches.
                hardware({ app.deviceGateway.pauseResume(true) }, { ok ->
                    if (ok) done(onDone, VoicePrompt.DONE_PAUSE, effective = true)
                    else fail(onDone, VoicePrompt.FAIL_GENERIC)
                })
            }

            VoiceIntent.RESUME -> {
                if (!connected()) {
                    fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
                    return
                }
                hardware({ app.deviceGateway.pauseResume(false) }, { ok ->
                    if (ok) done(onDone, VoicePrompt.DONE_RESUME, effective = true)
                    else fail(onDone, VoicePrompt.FAIL_GENERIC)
                })
            }

            // A missing percentage becomes 0, which setBrightness sends as minimum brightness.
            VoiceIntent.BRIGHTNESS_SET -> setBrightness(step.numberPercent ?: 0, onDone)
            VoiceIntent.BRIGHTNESS_UP -> adjustBrightness(up = true, onDone)
            VoiceIntent.BRIGHTNESS_DOWN -> adjustBrightness(up = false, onDone)
            VoiceIntent.BACKLIGHT_ON -> setBacklight(true, onDone)
            VoiceIntent.BACKLIGHT_OFF -> setBacklight(false, onDone)
            // A missing angle defaults to 90; setRotation fails any value other than 0, 90, 180 or
            // 270.
            VoiceIntent.ROTATE -> setRotation(step.angle ?: 90, onDone)

            VoiceIntent.PHOTO -> capture(onDone)
            VoiceIntent.CAPTURE_MODE -> {
                // Any slot other than MULTI, including null, selects SINGLE.
                val mode = when (step.captureMode) {
                    CaptureModeSlot.MULTI -> GlassesCaptureMode.MULTI
                    else -> GlassesCaptureMode.SINGLE
                }
                controller.setCaptureModeForVoice(mode)
                done(
                    onDone,
                    if (mode == GlassesCaptureMode.MULTI) VoicePrompt.DONE_MODE_MULTI
                    else VoicePrompt.DONE_MODE_SINGLE,
                    effective = true
                )
            }
            VoiceIntent.GENERATE -> generate(onDone)
            // With no target the send goes to the CUSO4 device.
            VoiceIntent.SEND -> sendLatest(step.target ?: TargetRef.Cuso4Device, onDone)

            VoiceIntent.SLEEP -> {
                // Sleep and wake are accepted only while the session phase is STARTED.
                if (controller.phase() != GlassesPhase.STARTED) {
                    fail(onDone, VoicePrompt.FAIL_NOT_READY)
                    return
                }
                controller.requestSleep()
                // Unlike the other results, this one is built directly so that it can set pending
                // = true.
                onDone(VoiceActionResult(true, VoicePrompt.DONE_SLEEP, effective = true, pending = true))
            }
            VoiceIntent.WAKE -> {
                if (controller.phase() != GlassesPhase.STARTED) {
                    fail(onDone, VoicePrompt.FAIL_NOT_READY)
                    return
                }
                controller.wakeFromSleep()
                done(onDone, VoicePrompt.DONE_WAKE, effective = true)
            }

            VoiceIntent.STATUS -> status(onDone)

            else -> fail(onDone, VoicePrompt.FAIL_GENERIC)
        }
    }

    // ── 设备切换 ─────────────────────────────────────────────

    private fun switchDevice(step: VoiceStep, onDone: (VoiceActionResult) -> Unit) {
        // Only index, previous and next targets are passed to the controller, and this happens
        // before resolution, even if the switch later fails.
        when (step.targetDevice) {
            is DeviceRef.Index, DeviceRef.Prev, DeviceRef.Next ->
                controller.onVoiceSwitchTarget(step.targetDevice)
            DeviceRef.Current, DeviceRef.Product -> Unit
        }

        // 读配对列表 + 仲裁当前 MAC
        val list = runCatching { app.preferenceHelper.loadPairedDevices() }.getOrDefault(emptyList())
        val currentMac = app.connectionArbiter.currentMac()
        // Trimmed and upper-cased so it compares equal to normalizedMac() of the list entries.
        val normCurrent = currentMac?.trim()?.uppercase()
        // Gives -1 when there is no current MAC or it is not in the paired list.
        val currentIdx = list.indexOfFirst { normCurrent != null && it.normalizedMac() == normCurrent }

        // Index is one-based and getOrNull yields null out of range, so index 4 on a three-device
        // list gives null.
        val target: PairedDevice? = when (step.targetDevice) {
            DeviceRef.Current, DeviceRef.Product -> {
                if (currentMac == null) {
                    fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
                    return
                }
                // 当前 MAC 可能不在配对列表，退化为按 MAC 构造
                list.find { it.normalizedMac() == normCurrent } ?: PairedDevice(currentMac)
            }
            is DeviceRef.Index -> list.getOrNull(step.targetDevice.oneBased - 1)
            // Wraps to the last device when the current one is first or missing: with three
            // devices, index 0 or -1 selects list[2].
            DeviceRef.Prev -> if (list.isEmpty()) null
                else if (currentIdx > 0) list[currentIdx - 1] else list.last()
            // Wraps to the first device from the last one, and also starts at the first when the
            // current MAC is missing: with three devices, index 2 or -1 selects list[0].
            DeviceRef.Next -> if (list.isEmpty()) null
                else when {
                    currentIdx in 0 until list.lastIndex -> list[currentIdx + 1]
                    currentIdx == list.lastIndex -> list.first()
                    else -> list.first()
                }
        }

        // An empty list or an out-of-range index is reported with the not-connected prompt.
        if (target == null) {
            // 序号越界或列表空：报失败
            fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
            return
        }
        // 目标即当前 MAC：直接报成功
        if (currentMac != null && target.normalizedMac() == normCurrent) {
            // Asking for the device that is already connected succeeds without contacting the
            // arbiter.
            done(onDone, VoicePrompt.DONE_ALREADY_CURRENT, effective = true)
            return
        }
        // accepted 仅表示请求被仲裁接受，切换尚未完成
        val accepted = runCatching { app.connectionArbiter.requestUserConnect(target.mac).accepted }
            .getOrDefault(false)
        // effective = false because an accepted request only means the connection has been queued.
        if (accepted) done(onDone, VoicePrompt.DONE_SWITCHING, effective = false)
        else fail(onDone, VoicePrompt.FAIL_BUSY)
    }

    // ── 硬件即时命令 ─────────────────────────────────────────

    private fun setBrightness(level: Int, onDone: (VoiceActionResult) -> Unit) {
        if (!connected()) {
            fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
            return
        }
        // Clamping keeps the device range: 150 becomes 100 and -5 becomes 0.
        val clamped = level.coerceIn(0, 100)
        hardware({ app.deviceGateway.setBrightness(clamped) }, { ok ->
            if (ok) {
                // The preference changes only after the device confirms, so a failed call leaves
                // the stored level unchanged.
                app.preferenceHelper.brightness = clamped
                done(onDone, VoicePrompt.DONE_BRIGHTNESS, listOf(clamped), effective = true)
            } else {
                fail(onDone, VoicePrompt.FAIL_GENERIC)
            }
        })
    }

    private fun adjustBrightness(up: Boolean, onDone: (VoiceActionResult) -> Unit) {
        // Steps are taken from the stored preference, not from a reading of the device: 95 up
        // gives 100, and 100 up gives 100 again.
        val current = app.preferenceHelper.brightness
        val next = if (up) (current + 10).coerceAtMost(100) else (current - 10).coerceAtLeast(0)
        // At a limit the step reports success without touching the device, even when no device is
        // connected.
        if (next == current) {
            // 已到边界仍给成功反馈
            done(
                onDone,
                if (up) VoicePrompt.DONE_BRIGHTNESS_UP else VoicePrompt.DONE_BRIGHTNESS_DOWN,
                listOf(next),
                effective = true
            )
            return
        }
        if (!connected()) {
            fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
            return
        }
        hardware({ app.deviceGateway.setBrightness(next) }, { ok ->
            if (ok) {
                app.preferenceHelper.brightness = next
                done(
                    onDone,
                    if (up) VoicePrompt.DONE_BRIGHTNESS_UP else VoicePrompt.DONE_BRIGHTNESS_DOWN,
                    listOf(next),
                    effective = true
                )
            } else {
                fail(onDone, VoicePrompt.FAIL_GENERIC)
            }
        })
    }

    private fun setBacklight(on: Boolean, onDone: (VoiceActionResult) -> Unit) {
        if (!connected()) {
            fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
            return
        }
        hardware({ app.deviceGateway.setBacklight(on) }, { ok ->
            if (ok) {
                app.preferenceHelper.setBacklight(on)
                done(
                    onDone,
                    if (on) VoicePrompt.DONE_BACKLIGHT_ON else VoicePrompt.DONE_BACKLIGHT_OFF,
                    effective = true
                )
            } else {
                fail(onDone, VoicePrompt.FAIL_GENERIC)
            }
        })
    }

    private fun setRotation(angle: Int, onDone: (VoiceActionResult) -> Unit) {
        // Invalid angles are rejected before the connection check.
        if (angle !in setOf(0, 90, 180, 270)) {
            fail(onDone, VoicePrompt.FAIL_GENERIC)
            return
        }
        if (!connected()) {
            fail(onDone, VoicePrompt.FAIL_NOT_CONNECTED)
            return
        }
        // The device and the preference both take quarter turns (270 becomes 3), while the prompt
        // reports degrees.
        hardware({ app.deviceGateway.setRotation(angle / 90) }, { ok ->
            if (ok) {
                app.preferenceHelper.setRotation(angle / 90)
                done(onDone, VoicePrompt.DONE_ROTATION, listOf(angle), effective = true)
            } else {
                fail(onDone, VoicePrompt.FAIL_GENERIC)
            }
        })
    }

    // ── App 专属 ─────────────────────────────────────────────

    private fun capture(onDone: (VoiceActionResult) -> Unit) {
        // Only one capture may be in flight; a second request fails as busy until the first
        // callback runs.
        if (photoPending != null) {
            fail(onDone, VoicePrompt.FAIL_BUSY)
            return
        }
        // The pending slot is cleared before reporting, so onDone can start another capture. On
        // failure the prompt comes from the controller.
        photoPending = { ok ->
            photoPending = null
            if (ok) done(onDone, VoicePrompt.DONE_PHOTO, effective = true)
            else fail(onDone, controller.lastVoiceCapturePrompt)
        }
        // The callback goes through the field, so a callback that arrives after the slot has been
        // cleared does nothing.
        controller.captureForVoice { ok -> photoPending?.invoke(ok) }
    }

    private fun generate(onDone: (VoiceActionResult) -> Unit) {
        // 单拍模式且已有单拍照片 → 走单拍生成入口
        if (controller.captureMode() == GlassesCaptureMode.SINGLE && controller.hasSinglePhoto()) {
            // A Denied start fails with the controller's prompt. A Started run is awaited under
            // the GLASSES_SINGLE owner, using the controller's generate prompt on failure.
            when (val start = controller.startSingleGeneration()) {
                is GlassesSingleStart.Started ->
                    awaitGeneration(
                        GenerationController.Owner.GLASSES_SINGLE,
                        start.runId,
                        { controller.lastVoiceGeneratePrompt },
                        onDone
                    )
                is GlassesSingleStart.Denied -> fail(onDone, start.prompt)
            }
            // Once the single path is chosen, the queue path is never tried.
            return
        }
        // 否则走手机队列生成
        val port = app.glassesQueuePort
        if (port == null) {
            fail(onDone, VoicePrompt.FAIL_NOT_READY)
            return
        }
        // If queueSize throws, the queue is treated as empty.
        val queued = runCatching { port.queueSize() }.getOrDefault(0)
        if (queued <= 0) {
            fail(onDone, VoicePrompt.FAIL_NO_QUEUE)
            return
        }
        // 记录触发前的 runId，用于判断本次是否开启了新 run
        val beforeRunId = GenerationController.currentRunId()
        // A false or throwing generate() is a plain failure.
        val triggered = runCatching { port.generate() }.getOrDefault(false)
        if (!triggered) {
            fail(onDone, VoicePrompt.FAIL_GENERIC)
            return
        }
        // runId 未变且未在运行：新 run 未开启，按失败处理
        val midRunId = GenerationController.currentRunId()
        // If the run id did not change but a run is active, the code goes on and waits on that
        // existing run's id.
        if (midRunId == beforeRunId && !GenerationController.isRunning()) {
            fail(onDone, VoicePrompt.FAIL_GENERIC)
            return
        }
        // 为本次新开的生成预置自动发送
        controller.armAutoSendForCurrentGeneration()
        // The queue path always fails with FAIL_GENERIC, because it has no prompt from the
        // controller.
        awaitGeneration(GenerationController.Owner.PHONE_QUEUE, midRunId, { VoicePrompt.FAIL_GENERIC }, onDone)
    }

    /** 观察生成结果终态，超时按失败结束 */
    private fun awaitGeneration(
        accepted: GenerationController.Owner,
        runId: Int,
        failPrompt: () -> VoicePrompt,
        onDone: (VoiceActionResult) -> Unit
    ) {
        // 超时仍无终态 → 按失败结束
        lateinit var observer: Observer<GenerationController.Outcome?>
        // When the timeout fires, it removes the observer and reports failure.
        val timeout = Runnable {
            runCatching { GenerationController.result.removeObserver(observer) }
            fail(onDone, failPrompt())
        }
        // Null outcomes, other run ids and owners that Ownership.accepts rejects are ignored. A
        // match removes the observer and cancels the timeout, so only one of the two reports. Both
        // run on the main thread.
        observer = Observer { outcome ->
            if (outcome == null) return@Observer
            if (outcome.runId != runId || !GenerationController.Ownership.accepts(outcome.owner, accepted)) return@Observer
            GenerationController.result.removeObserver(observer)
            main.removeCallbacks(timeout)
            val r = outcome.result
            // Success needs a non-null result with its success flag set.
            if (r != null && r.success) done(onDone, VoicePrompt.DONE_GENERATE, effective = true)
            else fail(onDone, failPrompt())
        }
        // observeForever can deliver an earlier outcome at once; the runId check above filters it
        // out.
        GenerationController.result.observeForever(observer)
        main.postDelayed(timeout, GENERATE_TIMEOUT_MS)
    }

    private fun sendLatest(target: TargetRef, onDone: (VoiceActionResult) -> Unit) {
        // Sending to the phone is refused before any dispatch is attempted.
        if (target == TargetRef.Phone) {
            fail(onDone, VoicePrompt.FAIL_GENERIC) // 不支持发送到手机
            return
        }
        dispatchLatest { outcome ->
            when (outcome) {
                is GlassesDispatchOutcome.Sent ->
                    done(onDone, VoicePrompt.DONE_SENT, effective = true)
                is GlassesDispatchOutcome.Rejected ->
                    fail(onDone, GlassesDispatchFeedback.prompt(outcome.failure))
            }
        }
    }

    // ── GlassesAutoSender：与语音发送共用 dispatchLatest ──

    override fun send(onDone: (GlassesDispatchOutcome) -> Unit) = dispatchLatest(onDone)

    /**
     * 发送前检查是否已在发送；[send] 与 [sendLatest] 共用此入口
     */
    private fun dispatchLatest(onDone: (GlassesDispatchOutcome) -> Unit) {
        // A second send while one is running is rejected with ALREADY_SENDING, for voice sends and
        // auto sends alike.
        if (distributor.isSending()) {
            onDone(GlassesDispatchOutcome.Rejected(GlassesDispatchFailure.ALREADY_SENDING))
            return
        }
        // 发送期间标记语音分发占用，回调时清除
        app.voiceDispatchActive = true
        // The flag is cleared inside the outcome callback, before the caller's onDone runs.
        distributor.sendLatest { outcome ->
            app.voiceDispatchActive = false
            onDone(outcome)
        }
    }

    /** 优先取最新 cu 快照，否则取最新生成文件；只接受非空文件 */
    private fun latestCuFile(): File? {
        // The snapshot file is used only if it is a regular, non-empty file; otherwise the newest
        // generated file is checked the same way, and null means neither qualifies.
        app.glassesLatestCu.snapshot()?.file?.let {
            if (it.isFile && it.length() > 0L) return it
        }
        return app.newestGenerated()?.takeIf { it.isFile && it.length() > 0L }
    }

    // ── 状态 ─────────────────────────────────────────────────

    private fun status(onDone: (VoiceActionResult) -> Unit) {
        // Being offline is reported as a successful status answer.
        if (!connected()) {
            done(onDone, VoicePrompt.STATUS_OFFLINE, effective = true)
            return
        }
        val battery = runCatching { app.deviceGateway.batteryPercent() }.getOrNull()
        val state = runCatching { app.deviceGateway.deviceState() }.getOrNull()
        when {
            // State 1 is reported as paused. With a known battery, any other state, including
            // null, is reported as playing; without a battery reading only "connected" is
            // reported.
            battery != null && state == 1 ->
                done(onDone, VoicePrompt.STATUS_ONLINE_PAUSED, listOf(battery), effective = true)
            battery != null ->
                done(onDone, VoicePrompt.STATUS_ONLINE_PLAYING, listOf(battery), effective = true)
            else ->
                done(onDone, VoicePrompt.STATUS_CONNECTED, effective = true)
        }
    }

    // ── 通用 ─────────────────────────────────────────────────

    private fun connected(): Boolean =
        runCatching { app.bleClient.isConnected() }.getOrDefault(false) &&
            app.connectionArbiter.currentMac() != null

    /** 硬件网关调用跑 appScope，结果回主线程 */
    private fun hardware(block: suspend () -> Boolean, onResult: (Boolean) -> Unit) {
        // With no connection the result is false and nothing is launched.
        if (!connected()) {
            onResult(false)
            return
        }
        // A thrown exception and a false return both become false before the result is posted to
        // the main thread.
        app.appScope.launch {
            val ok = runCatching { block() }.getOrDefault(false)
            main.post { onResult(ok) }
        }
    }

    /**
     * A success result, with optional format arguments such as a percentage or an angle.
     */
    private fun done(
        onDone: (VoiceActionResult) -> Unit,
        prompt: VoicePrompt,
        args: List<Any> = emptyList(),
        effective: Boolean
    ) {
        onDone(VoiceActionResult(true, prompt, args, effective))
    }

    /**
     * A failure result carries only the prompt and no arguments.
     */
    private fun fail(onDone: (VoiceActionResult) -> Unit, prompt: VoicePrompt) {
        onDone(VoiceActionResult(false, prompt))
    }

    /**
     * 600_000 ms is ten minutes of waiting for a generation result.
     */
    companion object {
        /** 等待生成结果的超时 */
        private const val GENERATE_TIMEOUT_MS = 600_000L
    }
}

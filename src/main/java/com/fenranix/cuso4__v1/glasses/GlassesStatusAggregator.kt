/*
 * Collects the phone-side LiveData streams into private fields, and snapshot() turns those fields
 * into a GlassesFacts value on demand. The streams are the BLE connection, device name, battery
 * and status replies, file transfer state and progress, and generation state and result. start()
 * restores the newest generated file, registers every observer with observeForever, then seeds the
 * connection, name, generation and transfer fields from the streams' current values. stop()
 * removes the same observers and clears the generated file and sent flag. Observers only overwrite
 * fields, and snapshot() reads whatever was last written.
 */
package com.fenranix.cuso4__v1.glasses

import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.PreferenceHelper
import java.io.File

/**
 * 把手机侧各 LiveData 汇总为 [snapshot] 所需的眼镜状态。
 */
class GlassesStatusAggregator(
    private val ble: BLEClient,
    private val transfer: FileTransferManager,
    private val prefs: PreferenceHelper,
    /** 提供最近生成的产物文件。 */
    private val newestGenerated: () -> File?,
    /** 可选：跟踪最新产物的代际。 */
    private val tracker: GlassesLatestCuTracker? = null,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Guards start() and stop() so repeated calls neither register nor remove the observers twice.
    private var started = false

    private var connected = false
    private var deviceName: String? = null

    // Null until a battery reply is parsed, and reset to null on disconnect so a snapshot never
    // reports a stale reading.
    private var batteryPercent: Int? = null
    private var temperature: Float? = null
    private var charging = false
    private var lowBattery = false
    private var playState = GlassesPlayState.UNKNOWN

    private var transferState: FileTransferManager.TransferState =
        FileTransferManager.TransferState.IDLE
    // Forced to 100 on COMPLETED, even if the last progress value was lower.
    private var transferPercent = 0

    private var generating = false
    private var generatePercent = 0

    // Latest artifact; snapshot() re-checks that it still exists and is non-empty, since the file
    // can change after being stored here.
    private var generatedFile: File? = null
    // True only after a NORMAL-mode transfer completed, with no newer transfer started and no
    // newer successful generation since.
    private var sent = false

    // Any state other than Connected counts as disconnected.
    private val connectionObserver = Observer<BLEClient.ConnectionState> { state ->
        connected = state is BLEClient.ConnectionState.Connected
        if (!connected) {
            // 断连清电量类状态，保留 deviceName。
            batteryPercent = null
            temperature = null
            charging = false
            lowBattery = false
            playState = GlassesPlayState.UNKNOWN
        }
    }

    private val nameObserver = Observer<String?> { deviceName = it }

    // Percentage is clamped, so 120 becomes 100, and a NaN temperature becomes null. A negative
    // chargeStatus leaves charging unchanged, 1 sets it true, and any other non-negative value
    // sets it false.
    private val batteryObserver = Observer<ByteArray> { bytes ->
        val payload = payload(bytes) ?: return@Observer
        val battery = ProtocolHelper.parseBatteryReply(payload)
        batteryPercent = battery.percentage.coerceIn(0, 100)
        temperature = battery.temperature.takeUnless { it.isNaN() }
        if (battery.chargeStatus >= 0) charging = battery.chargeStatus == 1
    }

    // The frame is ignored unless both the status parser and the flags parser succeed. The paused
    // flag takes precedence over status 1.
    private val statusObserver = Observer<ByteArray> { bytes ->
        val payload = payload(bytes) ?: return@Observer
        val status = ProtocolHelper.parseStatusReply(payload) ?: return@Observer
        val flags = ProtocolHelper.parseStatusFlags(payload) ?: return@Observer
        lowBattery = flags.lowBattery
        charging = flags.charging
        playState = when {
            flags.paused -> GlassesPlayState.PAUSED
            status.status == 1 -> GlassesPlayState.PLAYING
            else -> GlassesPlayState.IDLE
        }
    }

    // States not listed leave sent and transferPercent as they were.
    private val transferStateObserver =
        Observer<FileTransferManager.TransferState> { state ->
            transferState = state
            when (state) {
                FileTransferManager.TransferState.SENDING_HEADER,
                FileTransferManager.TransferState.SENDING_DATA,
                FileTransferManager.TransferState.WAITING_ERASE_ACK,
                FileTransferManager.TransferState.WAITING_ERASE_DONE -> {
                    // 新传输开始，sent 随之清零。
                    sent = false
                }
                FileTransferManager.TransferState.COMPLETED -> {
                    // 仅正常数据模式下完成的传输才算产物已发送。
                    sent = transfer.dataMode ==
                        com.fenranix.cuso4__v1.ble.FileTransferManager.DataMode.NORMAL
                    transferPercent = 100
                }
                else -> Unit
            }
        }

    private val transferProgressObserver = Observer<Float> {
        // Converts a fraction to a percent by truncation, e.g. 0.456 gives 45; values outside 0..1
        // are clamped.
        transferPercent = (it * 100).toInt().coerceIn(0, 100)
    }

    private val generationStateObserver =
        Observer<GenerationController.State> { state ->
            generating = state.running
            generatePercent = state.percent.coerceIn(0, 100)
        }

    // Null or failed outcomes are ignored and keep the previous file.
    private val generationResultObserver =
        Observer<GenerationController.Outcome?> { outcome ->
            val result = outcome?.result ?: return@Observer
            if (!result.success) return@Observer

            // 有 tracker 时由其判定换代；无 tracker 时按文件是否有效构造引用。
            val curRef = tracker?.onGenerated(result.file, sourceOf(outcome.owner))
                ?: result.file
                    ?.takeIf { it.isFile && it.length() > 0 }
                    ?.let { CuRef(it, sourceOf(outcome.owner), now()) }
                ?: return@Observer

            generatedFile = curRef.file
            // A new artifact has not been sent yet.
            sent = false
        }

    fun start() {
        if (started) return
        started = true

        // 冷启动时恢复最近产物。
        val coldFile = tracker?.refresh(newestGenerated())?.file
        generatedFile = coldFile ?: newestGenerated()?.takeIf { it.isFile && it.length() > 0 }

        // Observers are registered before seeding, so later changes are not missed.
        ble.connectionState.observeForever(connectionObserver)
        ble.connectedDeviceName.observeForever(nameObserver)
        ble.batteryReply.observeForever(batteryObserver)
        ble.statusReply.observeForever(statusObserver)
        transfer.transferState.observeForever(transferStateObserver)
        transfer.transferProgress.observeForever(transferProgressObserver)
        GenerationController.state.observeForever(generationStateObserver)
        GenerationController.result.observeForever(generationResultObserver)

        // 以当前值初始化状态。
        connected = ble.connectionState.value is BLEClient.ConnectionState.Connected
        deviceName = ble.connectedDeviceName.value
        // Seeding through the observers reuses their rules: a sending state clears sent, and
        // COMPLETED in NORMAL mode sets sent and 100%.
        generationStateObserver.onChanged(
            GenerationController.state.value ?: GenerationController.State()
        )
        transferStateObserver.onChanged(
            transfer.transferState.value ?: FileTransferManager.TransferState.IDLE
        )
    }

    // Battery, connection and generation fields keep their last values; only generatedFile and
    // sent are cleared.
    fun stop() {
        if (!started) return
        started = false
        ble.connectionState.removeObserver(connectionObserver)
        ble.connectedDeviceName.removeObserver(nameObserver)
        ble.batteryReply.removeObserver(batteryObserver)
        ble.statusReply.removeObserver(statusObserver)
        transfer.transferState.removeObserver(transferStateObserver)
        transfer.transferProgress.removeObserver(transferProgressObserver)
        GenerationController.state.removeObserver(generationStateObserver)
        GenerationController.result.removeObserver(generationResultObserver)
        generatedFile = null
        sent = false
    }

    // Brightness is read from prefs on each call. The file age uses whole seconds, e.g. now 10_500
    // ms and lastModified 4_000 ms gives 6, and a future timestamp gives 0.
    fun snapshot(): GlassesFacts {
        val file = generatedFile?.takeIf { it.isFile && it.length() > 0 }
        return GlassesFacts(
            connected = connected,
            deviceName = deviceName,
            batteryPercent = batteryPercent,
            charging = charging,
            lowBattery = lowBattery,
            playState = playState,
            brightnessPercent = prefs.brightness.coerceIn(0, 100),
            temperatureC = temperature,
            generating = generating,
            generatePercent = generatePercent,
            generated = file != null,
            transferring = FileTransferManager.isActiveTransfer(transferState),
            transferPercent = transferPercent,
            sent = sent,
            latestFileAgeSec = file?.let {
                ((now() - it.lastModified()).coerceAtLeast(0L) / 1000L)
            }
        )
    }

    // A null frame or any parse exception yields null, so the calling observer skips the frame.
    private fun payload(frame: ByteArray): ByteArray? =
        runCatching { ProtocolHelper.parseFrame(frame)?.second }.getOrNull()

    private fun sourceOf(owner: GenerationController.Owner): CuSource = when (owner) {
        GenerationController.Owner.PHONE_QUEUE -> CuSource.PHONE_QUEUE
        GenerationController.Owner.GLASSES_SINGLE -> CuSource.GLASSES_SINGLE
    }
}

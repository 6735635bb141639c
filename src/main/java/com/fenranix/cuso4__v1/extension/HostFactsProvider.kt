/*
 * Samples host state from the BLE client, GenerationController, the file transfer manager, the
 * latest-CU store, the queue port and ExtHostState into a FactsInput. HostFactsBuilder then
 * assembles it with a new sequence number and the current time. Reads that may throw are wrapped
 * in runCatching and fall back to null, zero or false. latestCu builds only the CU meta, from the
 * same snapshot source.
 */
package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.glasses.CuSource
import com.fenranix.cuso4__v1.glasses.GlassesDeviceFacts
import com.fenranix.cuso4__v1.service.GenerationController
import com.velsario.cuso4.contract.CuMeta
import com.velsario.cuso4.contract.DeviceFacts

/**
 * 扩展协议快照采样包装
 *
 * 拥有内部自增 seq；从既有状态源取快照（PreferenceHelper 亮度 /
 * GenerationController 生成进度 / FileTransferManager 传输 /
 * GlassesLatestCu 最新 CU / GlassesQueuePort 队列 /
 * ExtHostState 播放电量），交给 [HostFactsBuilder] 组装。
 * groupManagedCount 恒为 0；latestCu 的 path 不暴露。
 */
class HostFactsProvider(private val app: CUSO4Application) {

    /**
     * Only build changes this, and it raises it before each return, so the first snapshot carries
     * seq 1.
     */
    private var seq: Long = 0L

    fun build(): DeviceFacts {
        val batch = GlassesDeviceFacts.summary
        val ble = app.bleClient
        val connected = ble.isConnected()

        // 生成进度
        val gen = GenerationController.state.value
        val generating = gen?.running == true

        // 普通文件传输
        val fileTransfer = app.fileTransferManager.transferState.value
        val fileTransferProgress = app.fileTransferManager.transferProgress.value ?: 0f
        // A transfer counts as in progress only in the header, data and two erase-wait states.
        // COMPLETED and every other state do not count.
        val transferring = fileTransfer == FileTransferManager.TransferState.SENDING_HEADER ||
            fileTransfer == FileTransferManager.TransferState.SENDING_DATA ||
            fileTransfer == FileTransferManager.TransferState.WAITING_ERASE_ACK ||
            fileTransfer == FileTransferManager.TransferState.WAITING_ERASE_DONE

        // A completed transfer counts as sent only in NORMAL data mode.
        val sent = fileTransfer == FileTransferManager.TransferState.COMPLETED &&
            app.fileTransferManager.dataMode == FileTransferManager.DataMode.NORMAL

        val port = app.glassesQueuePort
        val snapshot = runCatching { app.glassesLatestCu.snapshot() }.getOrNull()
        // The source enum becomes 0, 1 or 2 for the protocol. latestCu repeats the same mapping.
        val latestCu = snapshot?.let {
            FactsCu(
                displayName = it.file.name,
                sizeBytes = it.sizeBytes,
                updatedAtMs = it.updatedAtMs,
                source = when (it.source) {
                    CuSource.GLASSES_SINGLE -> 0
                    CuSource.PHONE_QUEUE -> 1
                    CuSource.FALLBACK_SCAN -> 2
                },
            )
        }

        // Name and MAC are filled only while connected. A negative ExtHostState brightness falls
        // back to the saved preference. Queue figures become 0 or false when the port is absent or
        // throws. A device state ordinal is shifted by one, so 0 becomes 1. Progress 0.375 gives
        // transferPercent 37.
        val input = FactsInput(
            connected = connected,
            currentName = if (connected) ble.connectedDeviceName.value else null,
            currentMac = if (connected) ble.lastConnectedMac else null,
            batteryPercent = ExtHostState.batteryPercent,
            charging = ExtHostState.charging,
            lowBattery = ExtHostState.lowBattery,
            temperatureC = ExtHostState.temperatureC,
            playState = ExtHostState.playState,
            brightnessPercent = ExtHostState.brightnessPercent
                .takeIf { it >= 0 } ?: app.preferenceHelper.brightness,
            queueSize = runCatching { port?.queueSize() ?: 0 }.getOrDefault(0),
            queueCapacity = runCatching { port?.capacity() ?: 0 }.getOrDefault(0),
            queueBlocked = runCatching { port?.hasBlockingMaterial() ?: false }.getOrDefault(false),
            queuePortAvailable = port != null,
            latestCu = latestCu,
            rows = batch.rows.map { d ->
                FactsDeviceRow(d.index, d.mac, d.name, d.sn, d.state.ordinal + 1, d.connected)
            },
            groupManagedCount = 0,
            generating = generating,
            generatePercent = gen?.percent ?: 0,
            transferring = transferring,
            transferPercent = (fileTransferProgress * 100).toInt().coerceIn(0, 100),
            sent = sent,
        )
        // seq moves only after sampling succeeds, so an exception thrown earlier leaves it
        // unchanged.
        seq += 1L
        return HostFactsBuilder.build(input, seq, System.currentTimeMillis())
    }

    fun latestCu(): CuMeta {
        // If the snapshot fails or is null, this returns the empty meta from toCuMeta(null).
        val snapshot = runCatching { app.glassesLatestCu.snapshot() }.getOrNull()
            ?: return HostFactsBuilder.toCuMeta(null)
        val source = when (snapshot.source) {
            CuSource.GLASSES_SINGLE -> 0
            CuSource.PHONE_QUEUE -> 1
            CuSource.FALLBACK_SCAN -> 2
        }
        return HostFactsBuilder.toCuMeta(
            FactsCu(snapshot.file.name, snapshot.sizeBytes, snapshot.updatedAtMs, source),
        )
    }
}

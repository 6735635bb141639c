/*
 * Implements DeviceGateway over BLE: setting commands are written as frames through BLEClient, and
 * file playback is driven through FileTransferManager. Observers registered on the main thread
 * copy the latest LiveData values into volatile snapshot fields. Every read method and every
 * suspending wait polls those snapshots every 50 ms instead of subscribing itself. Setting writes
 * then watch the overheat tracker's generation for a short window, and pause/resume also waits for
 * the reported paused flag to match. playCu runs the erase and then the transfer as two waits in
 * sequence, and each wait ends with false once the link reports disconnected.
 */
package com.fenranix.cuso4__v1.util

import android.os.Handler
import android.os.Looper
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.OverheatTracker
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import java.io.File
import kotlinx.coroutines.delay

/** 设备层动画控制的状态字节编码。 */
const val DEVICE_STATE_PLAYING = 0
const val DEVICE_STATE_PAUSED = 1

/**
 * 把 BLE 侧的 animStatus 翻译成设备层状态字节；没有对应状态时返回 `null`
 * （调用方按 null 跳过发送）。
 */
fun deviceStateForAnim(animStatus: Int?): Int? = when (animStatus) {
    // animStatus 1 maps to playing and 2 to paused; any other value, null included, yields null.
    1 -> DEVICE_STATE_PLAYING
    2 -> DEVICE_STATE_PAUSED
    else -> null
}

/**
 * [DeviceGateway] 的 BLE 实现：通过 [BLEClient] / [FileTransferManager] 下发指令，
 * 并以 LiveData 回调缓存设备状态快照，供带超时的轮询读取。
 */
class BleDeviceGateway(
    private val ble: BLEClient,
    private val transfer: FileTransferManager,
    /** 设置-类写指令后等待设备确认（状态/读回变化）的超时 */
    private val confirmTimeoutMs: Long = CONFIRM_TIMEOUT_MS,
    /** 播放路径完整切换（擦除+传输）的超时——包含慢速擦除，须放宽 */
    private val transferTimeoutMs: Long = TRANSFER_TIMEOUT_MS,
) : DeviceGateway {

    /**
     * Used only to post the observer registration onto the main looper, so registration does not
     * depend on the thread that builds the gateway.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- 状态快照（主线程 LiveData 回调写入；轮询读取）----
    @Volatile private var snapSn: Long? = null
    /**
     * Null means the device has not reported the value yet. These fields are volatile because the
     * main thread writes them while the polling coroutines read them.
     */
    @Volatile private var snapAnimStatus: Int? = null
    @Volatile private var snapPaused: Boolean? = null
    @Volatile private var snapBattery: Int? = null
    @Volatile private var snapUserArea: Long? = null
    @Volatile private var snapEraseDone: Boolean = false
    @Volatile private var snapTransfer: FileTransferManager.TransferState = FileTransferManager.TransferState.IDLE

    /**
     * Fed with NACK codes and device events; its generation counter is what writeAndConfirm
     * compares before and after a write.
     */
    private val overheat = OverheatTracker()

    // ---- 最近一次 write 的过温判定（覆写）----
    // writeAndConfirm 的短窗口内过温计数发生变化时置位。
    @Volatile private var lastWriteRejectedByOverheat = false

    init {
        // LiveData.observeForever 须在主线程调用。
        runCatching {
            main.post {
                // A serial number of zero or below is stored as null, which reads as no device
                // held.
                ble.deviceInfo.observeForever { snapSn = it?.sn?.takeIf { sn -> sn > 0 } }
                ble.statusReply.observeForever { frame ->
                    val payload = framePayload(frame) ?: return@observeForever
                    // A payload that fails to parse sets the snapshot to null rather than keeping
                    // the previous value.
                    snapAnimStatus = ProtocolHelper.parseStatusReply(payload)?.status
                    snapPaused = ProtocolHelper.parseStatusFlags(payload)?.paused
                }
                ble.batteryReply.observeForever { frame -> snapBattery = parseBattery(frame) }
                ble.storageReply.observeForever { snapUserArea = it?.userAreaBytes?.takeIf { b -> b > 0 } }
                // 过温：NACK 与设备事件交给 overheat 判定，命中则记日志
                ble.nackReport.observeForever { frame ->
                    val payload = framePayload(frame) ?: return@observeForever
                    // Only the error code is taken from the NACK; onNack decides whether it counts
                    // as an overheat rejection.
                    val (errorCode) = ProtocolHelper.parseNack(payload)
                    if (overheat.onNack(errorCode)) logOverheatReject()
                }
                ble.eventReport.observeForever { ev -> if (ev != null && overheat.onEvent(ev.code)) logOverheatReject() }
                transfer.transferState.observeForever { snapTransfer = it }
                transfer.eraseCompleted.observeForever { snapEraseDone = it }
            }
        }
    }

    private fun logOverheatReject() =
        ble.log("设备过温保护中：本次写指令已被拒绝（NACK 0x07 / 事件 6）")

    // ---- 读取（非挂起）----

    override fun heldSn(): Long? = snapSn ?: ble.deviceInfo.value?.sn?.takeIf { it > 0 }

    override fun deviceState(): Int? = deviceStateForAnim(snapAnimStatus)

    override fun batteryPercent(): Int? = snapBattery

    /**
     * Busy while the last observed transfer state is one of the header, data or erase-wait states;
     * IDLE, COMPLETED and ERROR are not busy.
     */
    override fun transferBusy(): Boolean = snapTransfer in BUSY_STATES

    /**
     * Falls back to the client's last cached storage reply while no positive value has been
     * observed.
     */
    override fun userAreaBytes(): Long? = snapUserArea
        ?: ble.lastStorageReply?.userAreaBytes?.takeIf { it > 0 }

    override suspend fun setBrightness(level: Int): Boolean =
        writeAndConfirm(ProtocolHelper.makeSetBrightness(level))

    override suspend fun setBacklight(on: Boolean): Boolean =
        writeAndConfirm(ProtocolHelper.makeBacklight(if (on) 1 else 0))

    override suspend fun setRotation(angle: Int): Boolean =
        writeAndConfirm(ProtocolHelper.makeSetRotation(angle))

    override suspend fun pauseResume(pause: Boolean): Boolean {
        // PauseResume 以 0=暂停/1=播放 编码，而 StatusFlags.paused：true=暂停、false=播放。
        if (!write(ProtocolHelper.makePauseResume(if (pause) 0 else 1))) return false
        // Succeeds only if the write goes out and the reported paused flag equals the request
        // within confirmTimeoutMs. A snapshot that already holds the target counts at once.
        return awaitCondition(confirmTimeoutMs) { snapPaused == pause }
    }

    override suspend fun pauseStateMatches(pause: Boolean): Boolean? {
        // 窗口内：已知状态相同→无需操作(true)；已知状态不同→需切换(false)；未知→拿不准(null)。
        snapPaused?.let { return it == pause }
        // Polls at most PAUSE_STATE_GRACE_MS / POLL_MS = 500 / 50 = 10 times and returns as soon
        // as the flag becomes known.
        repeat((PAUSE_STATE_GRACE_MS / POLL_MS).toInt()) {
            delay(POLL_MS)
            snapPaused?.let { return it == pause }
        }
        return snapPaused?.let { it == pause } // 窗口内仍未知 → 拿不准
    }

    override suspend fun playCu(path: String): CuPlayResult {
        // Refuses to start while a local erase or transfer is in progress, so a second sequence is
        // not started on top of a running one.
        if (transferBusy()) {
            ble.log("设备忙（本机正在擦除/传输），拒绝远控播放")
            return CuPlayResult.DeviceBusy
        }
        // Resets the snapshots first, so a completion or error left over from an earlier run
        // cannot satisfy the waits below.
        snapEraseDone = false
        snapTransfer = FileTransferManager.TransferState.IDLE
        // 先声明待填充大小，再启动擦除序列
        transfer.prepareErase(File(path).length())
        transfer.startEraseSequence()
        // Waits up to transferTimeoutMs for erase completion or an error; both an error and a
        // timeout report EraseFailed.
        val erased = awaitCondition(transferTimeoutMs) {
            snapEraseDone || snapTransfer == FileTransferManager.TransferState.ERROR
        }
        if (snapTransfer == FileTransferManager.TransferState.ERROR) return CuPlayResult.EraseFailed
        if (!erased) return CuPlayResult.EraseFailed

        transfer.startNormalTransfer(path)
        val done = awaitCondition(transferTimeoutMs) {
            snapTransfer == FileTransferManager.TransferState.COMPLETED ||
                snapTransfer == FileTransferManager.TransferState.ERROR
        }
        if (!done) {
            // On timeout the transfer is cancelled, so it does not run on after the failure is
            // reported; an exception from cancelling is ignored.
            runCatching { transfer.cancelTransfer() }
            return CuPlayResult.TransferFailed
        }
        return if (snapTransfer == FileTransferManager.TransferState.COMPLETED) {
            CuPlayResult.Ok
        } else {
            CuPlayResult.TransferFailed
        }
    }

    // ---- 内部辅助 ----

    private fun write(frame: ByteArray): Boolean = runCatching { ble.write(frame) }.isSuccess

    /** 写指令后在短窗口内观察过温计数：写失败或断连返回 false；计数变化记为过温拒绝并返回 false；
     *  窗口结束时返回是否仍连接。 */
    private suspend fun writeAndConfirm(frame: ByteArray): Boolean {
        // Takes the overheat generation before writing, so an overheat reject counted during the
        // window below is attributed to this write.
        val before = overheat.generation
        lastWriteRejectedByOverheat = false
        if (!write(frame)) return false
        // 等一个短窗口看过温计数是否变化。
        val deadline = System.currentTimeMillis() + WRITE_CONFIRM_MS
        // Polls every 50 ms for WRITE_CONFIRM_MS = 500 ms, about ten checks, and returns false at
        // the first disconnect or generation change.
        while (System.currentTimeMillis() < deadline) {
            if (!ble.isConnected()) return false
            if (overheat.generation != before) {
                lastWriteRejectedByOverheat = true
                return false
            }
            delay(POLL_MS)
        }
        return ble.isConnected()
    }

    /** 最近一次写指令是否因窗口内过温计数变化而被判为过温拒绝。 */
    override fun lastWriteRejectedByOverheat(): Boolean = lastWriteRejectedByOverheat

    /**
     * 每 [POLL_MS] 检查一次 [predicate]，直到为真返回 true；超过 [timeoutMs] 返回 false；
     * 中途断连立即返回 false（避免无意义空等满超时）。
     */
    private suspend fun awaitCondition(timeoutMs: Long, predicate: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The predicate is checked before the connection, so a condition already met is
            // reported as true even if the link has just dropped.
            if (predicate()) return true
            if (!ble.isConnected()) return false
            delay(POLL_MS)
        }
        return false
    }

    /** 取 BLE 通知帧的载荷：跳过 6 字节帧头。 */
    private fun framePayload(frame: ByteArray?): ByteArray? {
        // Frames of 6 bytes or fewer carry no payload and yield null; a 10-byte frame yields its
        // last 4 bytes as a copy.
        if (frame == null || frame.size <= FRAME_HEADER) return null
        return frame.copyOfRange(FRAME_HEADER, frame.size)
    }

    /** 解析电量帧，并校验百分比落在 [0, 100]。 */
    private fun parseBattery(frame: ByteArray?): Int? {
        val payload = framePayload(frame) ?: return null
        // A parse exception becomes null, and a percentage outside 0..100 is discarded, so
        // snapBattery stays null for malformed replies.
        val pct = runCatching { ProtocolHelper.parseBatteryReply(payload).percentage }.getOrNull()
        return pct?.takeIf { it in 0..100 }
    }

    companion object {
        /** 设置-类指令等待设备确认（状态/读回变化）的默认超时，约 3 秒。 */
        const val CONFIRM_TIMEOUT_MS = 3_000L
        /** 写指令后观察过温计数变化的窗口。 */
        private const val WRITE_CONFIRM_MS = 500L
        /** pauseStateMatches 等待暂停状态变为已知的时长。 */
        private const val PAUSE_STATE_GRACE_MS = 500L
        /** 完整切换（含慢速擦除）等待上限，约 20 分钟。 */
        const val TRANSFER_TIMEOUT_MS = 20 * 60_000L
        /** 轮询状态的间隔。 */
        private const val POLL_MS = 50L
        private const val FRAME_HEADER = 6

        /** 视为"忙"（擦除/传输进行中）的文件传输状态集合。 */
        private val BUSY_STATES = setOf(
            FileTransferManager.TransferState.SENDING_HEADER,
            FileTransferManager.TransferState.SENDING_DATA,
            FileTransferManager.TransferState.WAITING_ERASE_ACK,
            FileTransferManager.TransferState.WAITING_ERASE_DONE,
        )
    }
}

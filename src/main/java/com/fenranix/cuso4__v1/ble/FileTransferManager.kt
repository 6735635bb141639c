/*
 * Pushes a file or firmware image to a BLE device and runs the flash erase that comes before it,
 * as a state machine published through LiveData. An erase (startEraseSequence, then ACK, then a
 * 0x2C notice) ends in IDLE with eraseCompleted set to true. A transfer reads the whole file into
 * memory, sends a header, and then a coroutine on the IO dispatcher cuts the bytes into CRC-tagged
 * data frames inside a window of unacknowledged sequence numbers. processFrame routes incoming
 * ACK, NACK and erase-done frames: advancing ACKs move the window forward, while stalls, NACKs and
 * main-looper timeouts rewind the send position to the last acked offset, all under txLock.
 * Completion, failure and cancel each release the transfer session, but the erase-done path leaves
 * it held.
 */
package com.fenranix.cuso4__v1.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 文件传输管理器：协议处理 + 分块 + ACK + 重传 + 擦除 + 沉浸式会话。
 *
 * 擦除流程:
 *   1. startEraseSequence() → 发擦除指令 → WAITING_ERASE_ACK（5s 未收到 ACK 重发一次）
 *   2. 收到 ACK → WAITING_ERASE_DONE（本地超时兜底）
 *   3. 收到 0x2C 擦除完成通知 → IDLE，并发出 eraseCompleted
 * 传输流程:
 *   startNormalTransfer / startOtaTransfer → SENDING_HEADER → SENDING_DATA → COMPLETED / ERROR
 */
class FileTransferManager(private val bleClient: BLEClient) {

    /**
     * These tunables are shared by every instance, and the internal helpers below depend only on
     * their arguments.
     */
    companion object {
        /**
         * Each firing of the ACK timer after this interval rewinds to the last acked offset and
         * counts toward the no-progress limits below.
         */
        private const val ACK_TIMEOUT_MS = 1500L
        /** 无用户区大小可用时的擦除完成超时上限（1163.7s）。 */
        private const val ERASE_DONE_FALLBACK_MS = 1_163_700L
        /**
         * 擦除完成超时按用户区大小换算:
         *   基线 120s + 每 64 KiB 块 2.1s
         * 例: 128 块(8 MiB) → 388.8s; 256 块(16 MiB) → 657.6s
         */
        private const val ERASE_DONE_BASE_MS = 120_000L
        private const val ERASE_MS_PER_BLOCK = 2_100L
        private const val ERASE_BLOCK_BYTES = 65_536L
        /**
         * 连续 ACK 超时上限（20 × 1.5s = 30s），超过后视为设备无响应。
         */
        private const val MAX_CONSECUTIVE_ACK_TIMEOUTS = 20
        /** OTA 的 ACK 超时容忍度更高，120 次 ≈ 3min */
        private const val MAX_OTA_ACK_TIMEOUTS = 120
        /**
         * The retry coroutine writes the erase frame at most once, so an erase gets one resend in
         * total.
         */
        private const val ERASE_ACK_RETRY_MS = 5000L
        /** 可重试 NACK 连续达到此次数后放弃传输 */
        private const val MAX_CONSECUTIVE_RETRY_NACKS = 3
        private const val TAG = "FileTransferManager"

        /**
         * 计算擦除完成等待上限（毫秒）。主路径按 [userAreaBytes] 换算。
         * [userAreaBytes] 为空/非正数时回退到 ERASE_DONE_FALLBACK_MS。
         */
        internal fun eraseDoneTimeoutMsFor(userAreaBytes: Long?): Long {
            // A missing or non-positive size, for example when no storage reply has arrived, skips
            // the per-block formula.
            if (userAreaBytes == null || userAreaBytes <= 0) return ERASE_DONE_FALLBACK_MS
            // This is ceiling division, so a partial block counts as a whole one: 65,537 bytes
            // gives (65,537 + 65,535) / 65,536 = 2 blocks, so 120,000 + 2 × 2,100 = 124,200 ms.
            val blocks = (userAreaBytes + ERASE_BLOCK_BYTES - 1) / ERASE_BLOCK_BYTES
            return ERASE_DONE_BASE_MS + blocks * ERASE_MS_PER_BLOCK
        }

        /** 判断传输状态是否为"传输进行中"（文件头/数据/擦除) */
        internal fun isActiveTransfer(state: TransferState?): Boolean =
            state == TransferState.SENDING_HEADER ||
                state == TransferState.SENDING_DATA ||
                state == TransferState.WAITING_ERASE_ACK ||
                state == TransferState.WAITING_ERASE_DONE

        /**
         * 擦除阶段收到 NACK(0x02) 时给出失败原因；其他错误码或非擦除阶段返回 null。
         */
        internal fun eraseNackReason(state: TransferState?, errorCode: Byte): String? {
            // Only code 2 is tied to the erase phase; any other code falls through to the generic
            // handling in handleNack.
            if (errorCode != 2.toByte()) return null
            // A null result in other states sends code 2 on to the retryable-NACK path of
            // handleNack.
            return when (state) {
                TransferState.WAITING_ERASE_ACK ->
                    "设备忙，擦除未开始，请稍后重试"
                TransferState.WAITING_ERASE_DONE ->
                    "设备擦除失败，请重试或重启设备后再发送"
                else -> null
            }
        }

        /**
         * 低电量 NACK(0x04) 的文案按模式区分:
         * OTA 是拒绝升级; 普通传输是低电量中止。
         */
        internal fun batteryNackReason(mode: DataMode): String =
            if (mode == DataMode.OTA) {
                "OTA 被拒：设备电量低于 50%"
            } else {
                "传输被低电中止：设备电量过低，请充电后重试"
            }
    }

    /**
     * The mode selects the header builder, the data command byte, the NACK message wording and the
     * ACK-timeout limit.
     */
    enum class DataMode { NORMAL, OTA }
    enum class TransferState {
        IDLE,
        SENDING_HEADER,
        SENDING_DATA,
        WAITING_ERASE_ACK,
        WAITING_ERASE_DONE,   // 设备正在擦除，等待 0x2C 完成通知（超时见 eraseDoneTimeoutMs）
        /**
         * Only finishTransfer sets COMPLETED, once the acked offset reaches totalSize.
         */
        COMPLETED,
        /**
         * Only failTransfer sets ERROR, and it always posts failureReason with it.
         */
        ERROR
    }

    /**
     * Every write uses postValue, so a state check that reads .value sees a newly posted state
     * only after the main looper has applied it.
     */
    private val _transferState = MutableLiveData(TransferState.IDLE)
    val transferState: LiveData<TransferState> = _transferState

    /**
     * Holds the acked offset divided by totalSize, in 0..1; cancel resets it to 0.
     */
    private val _transferProgress = MutableLiveData(0f)
    val transferProgress: LiveData<Float> = _transferProgress

    /** 传输失败原因文案。开始传输/擦除时清为 null；ERROR 时给出可读原因。 */
    private val _failureReason = MutableLiveData<String?>(null)
    val failureReason: LiveData<String?> = _failureReason

    /**
     * 擦除完成事件。开始擦除时置 false，设备 0x2C 擦除完成通知到达时发 true。
     */
    private val _eraseCompleted = MutableLiveData(false)
    val eraseCompleted: LiveData<Boolean> = _eraseCompleted

    /**
     * The whole file stays in memory, and resends re-slice from it at any offset.
     */
    private var currentFileData: ByteArray? = null
    private var totalSize = 0L
    /**
     * This is the next byte offset to frame; ACK handling moves it forward, and rewinds set it
     * back to lastAckedOffset.
     */
    private var currentOffset = 0L
    /**
     * This is the sequence number of the next frame; it is kept paired with currentOffset, so a
     * rewind resets both together.
     */
    private var currentSeq = 0
    /**
     * This is the highest offset the device has confirmed, and it is the resume point for every
     * rewind.
     */
    private var lastAckedOffset = 0L
    /**
     * This is the block index of lastAckedOffset, and it sets the lower edge of the send window.
     */
    private var windowBase = 0
    /**
     * running and cancelRequested together gate the send loop and the timer callbacks; failure and
     * cancel set both.
     */
    private var running = false
    private var cancelRequested = false
    /**
     * Counts NACKs with code 1 or 2 in a row; any advancing ACK or a new start resets it.
     */
    private var consecutiveRetryNacks = 0
    /**
     * Counts ACKs that do not move lastAckedOffset; at 6 it forces a rewind.
     */
    private var staleAcksSinceProgress = 0

    private var currentMode = DataMode.NORMAL
    /**
     * This is read only when building the OTA header, and startOtaTransfer overwrites it.
     */
    private var currentFwVersion: Short = 256

    /**
     * This is passed only to the normal erase frame; an immersive erase ignores it, but it is
     * still cleared.
     */
    private var eraseSizeHint: Long? = null

    /**
     * 沉浸式模式标记。为 true 时：
     *   1. 擦除前发 0x39 进入沉浸会话，并使用沉浸式擦除帧
     *   2. 普通模式的文件头改用沉浸式文件头
     */
    @Volatile var immersiveMode = false

    /**
     * 沉浸式会话是否进行中。首次沉浸式擦除进入（firstProgress=true）；会话已活时再次进入用
     * firstProgress=false；切换到普通传输时发一条 0x39(0) 退出（回收 1MB）。由 [startEraseSequence] 读写。
     */
    private var immersiveSessionActive = false

    // @Volatile 保证跨线程读取会话状态时的可见性。
    @Volatile private var transferSessionActive = false
    private val sessionLock = Any()
    /**
     * This is called outside sessionLock on whatever thread ended or began the session, and only
     * when the active flag actually flips.
     */
    var onTransferSessionChanged: ((Boolean) -> Unit)? = null

    val dataMode: DataMode get() = currentMode

    /**
     * With SupervisorJob, a failing coroutine does not cancel its siblings; destroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * All three timeout runnables run on the main thread, while the sending runs on IO threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ackTimeoutRunnable: Runnable? = null
    private var eraseDoneRunnable: Runnable? = null
    private var eraseRetryJob: Job? = null
    // 统计无进展时连续 ACK 超时次数；收到推进的 ACK 时归零，达到阈值后视为设备无响应。
    private var ackTimeoutsSinceProgress = 0

    /** 普通传输（测试器发图/文件） */
    fun startNormalTransfer(filePath: String) {
        val file = File(filePath)
        // A missing file returns with no state change and no failureReason, so observers see
        // nothing.
        if (!file.exists()) { log("文件不存在: $filePath"); return }
        currentMode = DataMode.NORMAL
        // readBytes loads the entire file, and the later toInt conversions of offsets and size
        // assume it fits in an Int.
        currentFileData = file.readBytes()
        totalSize = currentFileData!!.size.toLong()
        startTransferInternal()
    }

    /** OTA 固件传输 */
    fun startOtaTransfer(filePath: String, version: Short) {
        val file = File(filePath)
        if (!file.exists()) { log("固件文件不存在: $filePath"); return }
        currentMode = DataMode.OTA
        currentFwVersion = version
        currentFileData = file.readBytes()
        totalSize = currentFileData!!.size.toLong()
        log("OTA 传输: 大小=$totalSize, 版本=$version")
        startTransferInternal()
    }

    /** 取消当前传输：向设备发 CANCEL 后置 IDLE，并释放传输会话。 */
    fun cancelTransfer() {
        // Setting this before anything else stops the send loop and blocks a pending erase retry
        // from writing.
        cancelRequested = true
        running = false
        clearTimers()
        if (bleClient.isConnected()) {
            // The cancel frame carries the current sequence number and an empty payload; local
            // state is reset even when the link is down and nothing is sent.
            bleClient.write(ProtocolHelper.makeFrame(2.toByte(), currentSeq, byteArrayOf(), 4.toByte()))
        }
        // 先置终态，再释放传输会话（endTransferSession 自带幂等）。
        _transferState.postValue(TransferState.IDLE)
        _transferProgress.postValue(0f)
        log("传输已取消")
        endTransferSession()
    }

    /** 记录下一次擦除指令携带的大小提示（发送后清空）。 */
    fun prepareErase(totalSizeBytes: Long?) {
        // startEraseSequence clears this after one use, so an erase without a fresh prepareErase
        // call sends a null hint.
        eraseSizeHint = totalSizeBytes
    }

    /**
     * 启动擦除序列。沉浸式模式下先发 `0x39`(1) 进入会话再发沉浸式擦除帧；
     * 普通模式下若沉浸会话仍活跃，先发 `0x39`(0) 退出并回收 1MB，再发普通擦除帧。
     *
     * 状态转换：→ WAITING_ERASE_ACK (等设备 ACK，5s 未收到则重发一次)
     *           → WAITING_ERASE_DONE (ACK 后等设备 0x2C 完成通知)
     *           → IDLE (经 [handleEraseDone] 发出 eraseCompleted)
     */
    fun startEraseSequence() {
        // If the session is already active, this changes nothing and does not call the callback.
        beginTransferSession()
        cancelRequested = false
        consecutiveRetryNacks = 0
        _failureReason.postValue(null)
        _eraseCompleted.postValue(false)
        _transferState.postValue(TransferState.WAITING_ERASE_ACK)
        log("擦除请求: immersive=$immersiveMode, sessionActive=$immersiveSessionActive")
        // The frame is built once here and reused as-is by the retry coroutine.
        val eraseFrame = if (immersiveMode) {
            // 会话未活 → firstProgress=true；会话已活 → firstProgress=false。
            val firstProgress = !immersiveSessionActive
            bleClient.write(ProtocolHelper.makeImmersive(1, firstProgress))
            immersiveSessionActive = true
            log("沉浸会话: 请求进入 (0x39 action=1, firstProgress=$firstProgress)")
            ProtocolHelper.makeImmersiveErase()
        } else {
            if (immersiveSessionActive) {
                // 切回普通传输：发 0x39(0) 退出会话并回收 1MB。
                bleClient.write(ProtocolHelper.makeImmersive(0))
                immersiveSessionActive = false
                log("沉浸会话: 退出并回收 1MB (0x39 action=0)")
            }
            ProtocolHelper.makeErase(eraseSizeHint)
        }
        // The hint is cleared before sending, so it applies to this erase only, including its
        // retry.
        eraseSizeHint = null
        bleClient.write(eraseFrame)
        log("已发送擦除指令，等待 ACK...")
        // Cancelling the previous job first means repeated calls leave at most one retry pending.
        eraseRetryJob?.cancel()
        eraseRetryJob = scope.launch {
            delay(ERASE_ACK_RETRY_MS)
            // An ACK, failure or cancel in the 5 s before the retry suppresses the resend.
            if (_transferState.value == TransferState.WAITING_ERASE_ACK
                && !cancelRequested && bleClient.isConnected()
            ) {
                log("擦除指令超时，重试...")
                bleClient.write(eraseFrame)
            }
        }
    }

    /** RX 通知回调：按命令字分发（0x04 ACK / 0x2C 擦除完成 / 0x05 NACK） */
    fun processFrame(cmd: Byte, data: ByteArray) {
        // Any other command byte is ignored without a log entry.
        when (cmd.toInt()) {
            4 -> handleAck(data)
            44 -> handleEraseDone()
            5 -> handleNack(data)
        }
    }

    private fun handleAck(data: ByteArray) {
        val ackFrame = ProtocolHelper.parseFrame(data)
        if (ackFrame == null) {
            log("丢弃畸形 ACK 帧"); return
        }
        // The pair holds the sequence number first and the confirmed byte offset second; only the
        // offset drives the window.
        val ack = ProtocolHelper.parseAck(ackFrame.second)

        // During the erase phase, the ACK payload is not checked; any well-formed ACK counts.
        if (_transferState.value == TransferState.WAITING_ERASE_ACK) {
            eraseRetryJob?.cancel()
            // 擦除 ACK 表示指令已收到并开始擦除，不代表擦除已完成。
            // 真正的擦除完成由设备主动发 0x2C，这里只进入等待完成态。
            _transferState.postValue(TransferState.WAITING_ERASE_DONE)
            log("擦除ACK已收到，等待擦除完成通知...")
            armEraseDoneTimeout()
            return
        }

        // For example, with lastAckedOffset at 2380 and 238-byte chunks, the sixth repeat of ACK
        // 2380 resets the send position to offset 2380 and seq 10. The send loop, which keeps
        // polling, then resends from there.
        if (ack.second <= lastAckedOffset) {
            staleAcksSinceProgress += 1
            if (staleAcksSinceProgress >= 6) {
                log("ACK 停滞 6 次，从偏移 $lastAckedOffset 重发")
                synchronized(txLock) {
                    currentSeq = windowBase
                    currentOffset = lastAckedOffset
                }
                staleAcksSinceProgress = 0
                startAckTimeout()
            }
            return
        }
        staleAcksSinceProgress = 0

        synchronized(txLock) {
            lastAckedOffset = ack.second.toLong()
            // The window starts at the block index of the acked offset; for example, offset 2380
            // with 238-byte chunks gives block 10.
            windowBase = (lastAckedOffset / chunkSize()).toInt()
            // The send position (offset and its block's seq together) only ever moves forward
            // here, so blocks already sent past the acked offset are not sent again after an ACK.
            if (currentOffset < lastAckedOffset) { currentOffset = lastAckedOffset; currentSeq = windowBase }
        }

        consecutiveRetryNacks = 0  // 收到有效 ACK → 重试计数器归零
        ackTimeoutsSinceProgress = 0  // 有进展重置超时计数
        // The pending ACK timer is cancelled here; it is re-armed below unless the transfer
        // finishes.
        ackTimeoutRunnable?.let { handler.removeCallbacks(it) }
        log("ACK: seq=${ack.first}, offset=${ack.second}/$totalSize")

        if (totalSize > 0) _transferProgress.postValue(ack.second.toFloat() / totalSize)

        // The ACK that reaches totalSize is the only one that completes the transfer.
        if (lastAckedOffset >= totalSize) {
            finishTransfer()
        } else {
            startAckTimeout()
        }
    }

    /**
     * 设备擦除完成通知(0x2C)。
     * 仅在 WAITING_ERASE_DONE 态处理（迟到/重复通知忽略）; 清掉本地超时并发出 eraseCompleted。
     */
    private fun handleEraseDone() {
        if (_transferState.value != TransferState.WAITING_ERASE_DONE) {
            log("忽略迟到的擦除完成通知 (当前状态 ${_transferState.value})")
            return
        }
        // Removing the runnable stops the erase-done timeout from failing an erase that has
        // already finished.
        eraseDoneRunnable?.let { handler.removeCallbacks(it) }
        eraseDoneRunnable = null
        // 回到空闲态，由上层观察 eraseCompleted 后发起传输。
        _transferState.postValue(TransferState.IDLE)
        log("擦除完成，开始传输")
        // The next startEraseSequence resets this to false.
        _eraseCompleted.postValue(true)
    }

    /**
     * The order of the checks matters: the erase-phase check runs first, so code 2 during an erase
     * fails at once instead of counting as a retryable NACK.
     */
    private fun handleNack(data: ByteArray) {
        val nackFrame = ProtocolHelper.parseFrame(data)
        if (nackFrame == null) { log("丢弃畸形 NACK 帧"); return }
        // Only the first element of the parsed NACK, the error code, is used.
        val errCode = ProtocolHelper.parseNack(nackFrame.second).first

        // 擦除阶段的 NACK 直接失败，不再等待完成通知。
        val eraseReason = eraseNackReason(_transferState.value, errCode)
        if (eraseReason != null) {
            failTransfer(eraseReason)
            return
        }

        // 低电量(0x04)：不可重试，直接失败。
        if (errCode == 4.toByte()) {
            failTransfer(batteryNackReason(currentMode))
            return
        }

        // 过热(0x07)：标记失败，并向设备发 0x22。
        if (errCode == 7.toByte()) {
            failTransfer("设备过热保护中，请降温后重试")
            if (bleClient.isConnected()) {
                bleClient.write(ProtocolHelper.makeFrame(34.toByte(), 0, byteArrayOf()))
            }
            return
        }

        // 文件超过设备容量(0x03)：重传无意义，直接失败。
        if (errCode == 3.toByte()) {
            failTransfer("文件超过设备容量，请改档或减少帧数后重新生成")
            return
        }

        // OTA 版本被拒(0x05)：直接失败。
        if (errCode == 5.toByte()) {
            failTransfer("OTA 被拒: 固件版本不允许降级")
            return
        }

        // 完整性校验失败(0x06)：不重传，直接失败。
        if (errCode == 6.toByte()) {
            val msg = if (currentMode == DataMode.OTA) {
                "固件包完整性校验失败，请重试升级"
            } else {
                "数据传输校验失败，请重试发送"
            }
            failTransfer(msg)
            return
        }

        // 可重试 NACK(0x01 / 0x02)：从上次确认偏移重传，连续达到上限后失败。
        val isRetryable = errCode == 2.toByte() ||
            errCode == 1.toByte()
        if (isRetryable) {
            consecutiveRetryNacks++
            log(String.format("收到可重试 NACK(0x%02X)，第 %d/%d 次, 重传从偏移 $lastAckedOffset", errCode, consecutiveRetryNacks, MAX_CONSECUTIVE_RETRY_NACKS))
            // For example, the first two NACKs in a row with code 1 each rewind, and the third
            // fails the transfer.
            if (consecutiveRetryNacks >= MAX_CONSECUTIVE_RETRY_NACKS) {
                val retryFailMsg = if (errCode == 2.toByte()) {
                    "设备写入异常，请重试或重启设备后再发送"
                } else {
                    "数据校验反复出错，请重新发送"
                }
                failTransfer(retryFailMsg)
                return
            }
        } else {
            log(String.format("收到未知 NACK(0x%02X)，从偏移 $lastAckedOffset 重传", errCode))
        }
        // The ACK timer is not touched here; the still-running send loop resends from the rewound
        // position.
        synchronized(txLock) {
            currentOffset = lastAckedOffset
            currentSeq = windowBase
        }
    }

    /** 擦除完成超时上限按最近一次存储信息的用户区大小换算；无该信息时回退保守上限。 */
    private fun eraseDoneTimeoutMs(): Long =
        eraseDoneTimeoutMsFor(bleClient.lastStorageReply?.userAreaBytes)

    /** 进入擦除等待完成态时设本地超时；到时仍在等待则判定失败。 */
    private fun armEraseDoneTimeout() {
        eraseDoneRunnable?.let { handler.removeCallbacks(it) }
        // The timeout is computed when it is armed, from the latest storage reply at that moment.
        val timeoutMs = eraseDoneTimeoutMs()
        // The state check makes a late firing after the erase has finished or failed do nothing.
        val runnable = Runnable {
            if (_transferState.value == TransferState.WAITING_ERASE_DONE) {
                failTransfer("擦除超时，请重试或重启设备")
            }
        }
        eraseDoneRunnable = runnable
        log("等待擦除完成，超时上限 ${timeoutMs / 1000L}s")
        handler.postDelayed(runnable, timeoutMs)
    }

    /**
     * Runs only from handleAck, after the final offset has been acknowledged.
     */
    private fun finishTransfer() {
        running = false
        clearTimers()
        _transferState.postValue(TransferState.COMPLETED)
        log(if (immersiveMode) "传输完成! (沉浸帧已切显示)" else "传输完成!")
        // 传输完成也释放传输会话的会话状态
        endTransferSession()
    }

    private fun failTransfer(reason: String) {
        running = false
        // Setting cancelRequested stops the send loop and blocks the erase retry, in the same way
        // as a user cancel.
        cancelRequested = true
        clearTimers()
        _transferState.postValue(TransferState.ERROR)
        _failureReason.postValue(reason)
        log("传输失败: $reason")
        // After failure, the send position rests at the last acked point.
        currentOffset = lastAckedOffset
        currentSeq = windowBase
        // 传输失败也必须释放传输会话的会话状态
        endTransferSession()
    }

    /**
     * Every terminal path calls this so that no erase retry, ACK timer or erase-done timer
     * outlives the transfer.
     */
    private fun clearTimers() {
        eraseRetryJob?.cancel()
        eraseRetryJob = null
        ackTimeoutRunnable?.let { handler.removeCallbacks(it) }
        ackTimeoutRunnable = null
        eraseDoneRunnable?.let { handler.removeCallbacks(it) }
        eraseDoneRunnable = null
    }

    /**
     * The runnable re-arms itself on each firing while SENDING_DATA and running hold. In normal
     * mode, 20 firings without an advancing ACK (about 30 s) fail the transfer; OTA allows 120.
     * Stale ACKs do not reset this count.
     */
    private fun startAckTimeout() {
        ackTimeoutRunnable?.let { handler.removeCallbacks(it) }
        ackTimeoutRunnable = Runnable {
            if (_transferState.value == TransferState.SENDING_DATA && running) {
                ackTimeoutsSinceProgress += 1
                // OTA 用更高的超时次数上限。
                val threshold = if (currentMode == DataMode.OTA) {
                    MAX_OTA_ACK_TIMEOUTS
                } else {
                    MAX_CONSECUTIVE_ACK_TIMEOUTS
                }
                if (ackTimeoutsSinceProgress >= threshold) {
                    failTransfer("设备无响应，传输已中止（请检查蓝牙连接后重试）")
                    return@Runnable
                }
                log("ACK 超时 (${ACK_TIMEOUT_MS}ms)，重传从偏移 $lastAckedOffset")
                synchronized(txLock) {
                    currentOffset = lastAckedOffset
                    currentSeq = windowBase
                }
                // If the send loop is still active, the isSending guard makes this launch return
                // at once and the loop picks up the rewind.
                scope.launch { sendDataBlocks() }
                startAckTimeout()
            }
        }
        handler.postDelayed(ackTimeoutRunnable!!, ACK_TIMEOUT_MS)
    }

    /**
     * Resets the window so that sequence numbers and offsets both restart at zero.
     */
    private fun startTransferInternal() {
        beginTransferSession()
        cancelRequested = false
        running = true
        currentOffset = 0L
        currentSeq = 0
        lastAckedOffset = 0L
        windowBase = 0
        consecutiveRetryNacks = 0
        ackTimeoutsSinceProgress = 0
        _failureReason.postValue(null)
        _transferState.postValue(TransferState.SENDING_HEADER)

        // The ACK timer starts before the 300 ms wait, so the first timeout window includes that
        // delay.
        scope.launch {
            delay(200)  // 文件头发送前短延迟
            sendFileHeader()
            _transferState.postValue(TransferState.SENDING_DATA)
            startAckTimeout()
            delay(300)  // 首包发送前等待设备处理文件头
            sendDataBlocks()
        }
    }

    /**
     * The normal header carries an MD5 of the data (the immersive variant when immersiveMode is
     * on); the OTA header carries a CRC32 and the firmware version.
     */
    private fun sendFileHeader() {
        val data = currentFileData ?: return
        val header = when (currentMode) {
            DataMode.NORMAL -> {
                if (immersiveMode) {
                    ProtocolHelper.makeImmersiveHeader(totalSize.toInt(), ProtocolHelper.calcMd5(data))
                } else {
                    ProtocolHelper.makeFileHeader(totalSize.toInt(), ProtocolHelper.calcMd5(data))
                }
            }
            DataMode.OTA -> ProtocolHelper.makeOtaHeader(totalSize.toInt(), currentFwVersion, ProtocolHelper.calcCrc32(data))
        }
        bleClient.write(header)
        log("已发送文件头: 总大小=$totalSize, immersive=$immersiveMode, mode=$currentMode")
    }

    /**
     * windowBase is derived as offset divided by this value, which matches the sequence numbering
     * only while every block before the last uses the same size.
     */
    private fun chunkSize(): Int =
        minOf(BLEConstants.MAX_APP_DATA, bleClient.negotiatedPayloadSize())

    /** 保护发送窗口状态（currentSeq / currentOffset / windowBase 等），供发送协程与 ACK 处理共用。 */
    private val txLock = Any()

    /**
     * The flag keeps one sending loop at a time; a second call returns at once.
     */
    private suspend fun sendDataBlocks() {
        if (isSending) return
        isSending = true
        try {
            sendDataBlocksInternal()
        } finally {
            isSending = false
        }
    }

    /** 单次 write 聚合的帧数：协商载荷能容纳两个最大帧时为 2，否则为 1。 */
    private fun getMultiFramesPerWrite(): Int {
        // For example, a negotiated payload of 488 gives 494, which equals 2 × 247, so two frames
        // share one write; at 487 only one fits.
        return if (bleClient.negotiatedPayloadSize() + 6 >= FRAME_MAX_SIZE * 2) 2 else 1
    }

    /** 单帧最大字节数 */
    private val FRAME_MAX_SIZE: Int get() = 247

    /** 在 txLock 内取下一块数据并组帧；窗口已满（30 帧未确认）或数据已发完时返回 null。 */
    private fun buildNextBlockFrame(): ByteArray? = synchronized(txLock) {
        val data = currentFileData ?: return null
        val cs = chunkSize()
        // The window is full once currentSeq is WINDOW_SIZE ahead of windowBase; an advancing ACK
        // raises windowBase and reopens it.
        if (currentSeq - windowBase >= BLEConstants.WINDOW_SIZE) return null
        if (currentOffset >= totalSize) return null
        // The last block is shorter when the remaining bytes are fewer than the chunk size.
        val dataLen = minOf(cs, (totalSize - currentOffset).toInt())
        val seq = currentSeq
        val isLast = (currentOffset + dataLen) >= totalSize
        val chunk = data.copyOfRange(currentOffset.toInt(), currentOffset.toInt() + dataLen)
        currentOffset += dataLen
        currentSeq++
        val crc16 = ProtocolHelper.calcCrc16(chunk)
        // Only the block that reaches totalSize uses flags 3; every other block uses 2.
        val flags: Byte = if (isLast) 3.toByte() else 2.toByte()
        // Normal data uses command 2 and OTA data uses command 17; the sequence number and CRC16
        // are the same in both modes.
        val cmd: Byte = if (currentMode == DataMode.NORMAL) 2.toByte()
                      else 17.toByte()
        ProtocolHelper.makeDataBlock(seq, chunk, crc16, flags, cmd)
    }

    private var isSending = false

    /** 实际发数据的内部逻辑。窗口满时等待 ACK 推进滑窗；非 SENDING_DATA 态时轮询等待。 */
    private suspend fun sendDataBlocksInternal() {
        val data = currentFileData ?: return

        // The loop never ends on its own when the data runs out; it keeps polling until it stops
        // running, is cancelled or disconnects, so rewinds are resent.
        while (running && !cancelRequested && bleClient.isConnected()) {
            val state = _transferState.value ?: break
            // Polls while the state is SENDING_HEADER, or while the posted SENDING_DATA has not
            // yet been applied.
            if (state != TransferState.SENDING_DATA) {
                delay(100)
                continue
            }

            val sb = ByteArrayOutputStream(1024)
            // A second frame is added only if the bytes so far plus a maximum-size frame still fit
            // within the payload plus 6.
            for (j in 0 until getMultiFramesPerWrite()) {
                val mtuLimit = bleClient.negotiatedPayloadSize() + 6
                if (j > 0 && sb.size() + FRAME_MAX_SIZE > mtuLimit) break
                val slice = buildNextBlockFrame() ?: break
                sb.write(slice)
            }
            if (sb.size() == 0) {
                // 无可打帧（窗口满 / 文件尽）: 让路给 [handleAck] 推进滑窗。
                delay(50)
                continue
            }
            bleClient.write(sb.toByteArray())
        }
        // 正常出口: 所有数据块已发完, 等待最终 ACK 确认（ACK 到达时 finishTransfer 会清理）
        if (!cancelRequested && running && _transferState.value == TransferState.SENDING_DATA) {
            if (bleClient.isConnected()) {
                log("所有数据包已发送，等待最终 ACK...")
            } else {
                failTransfer("设备已断开，传输已中止（请重连后重试）")
            }
        }
    }

    /**
     * 链路写超时回调。
     * 传输期内发生 → 判定传输失败；否则仅记录并释放传输会话。
     */
    fun onLinkWriteTimeout() {
        // Outside the header, data and erase states, a write timeout only releases the session.
        if (!isActiveTransfer(_transferState.value)) {
            log("链路写超时（当前无传输）")
            endTransferSession()
            return
        }
        failTransfer("设备写入无响应，传输已中止（请检查蓝牙连接后重试）")
    }

    /**
     * 断连回调。
     * 传输期内断连 → 立即 failTransfer；否则仅记录并释放传输会话。
     */
    fun onLinkDisconnected() {
        if (!isActiveTransfer(_transferState.value)) {
            log("设备已断开（当前无传输）")
            endTransferSession()
            return
        }
        failTransfer("设备已断开，传输已中止（请重连后重试）")
    }

    fun destroy() {
        // This posts IDLE and, when connected, sends the cancel frame even if nothing is in
        // progress.
        cancelTransfer()
        handler.removeCallbacksAndMessages(null)
        // After the scope is cancelled, any later launch from this instance does nothing.
        scope.cancel()
    }

    /** 锁内置会话活跃；状态变化时通知回调。 */
    private fun beginTransferSession() {
        // The flag is flipped inside the lock, but the callback runs after the lock is released.
        val changed = synchronized(sessionLock) {
            if (!transferSessionActive) { transferSessionActive = true; true } else false
        }
        if (changed) onTransferSessionChanged?.invoke(true)
    }

    /** 锁内清会话；状态变化时通知回调。 */
    private fun endTransferSession() {
        val changed = synchronized(sessionLock) {
            if (transferSessionActive) { transferSessionActive = false; true } else false
        }
        if (changed) onTransferSessionChanged?.invoke(false)
    }

    internal val isTransferSessionActive: Boolean get() = transferSessionActive

    /**
     * Each message goes both to Logcat and to the BLE client's own log.
     */
    private fun log(msg: String) {
        Log.d(TAG, msg)
        bleClient.log(msg)
    }
}

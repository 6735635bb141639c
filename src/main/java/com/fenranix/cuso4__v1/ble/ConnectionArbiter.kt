/*
 * Arbitrates one BLE link between local transfers and remote-execute commands, using a state
 * machine guarded by `lock`. Each public entry point makes its decision and state changes inside
 * the lock. It collects callbacks, connectAction/disconnectAction calls and LiveData posts into an
 * effects list, which runs after unlocking in the order the effects were added. A remote command
 * goes through requestRemoteExecute and startRemoteLocked, then invokeRemoteExecutor runs at once
 * or after notifyConnected reports the target. It ends in finishRemoteLocked, which reports the
 * result once and starts restoring a local device. State only advances when the BLE layer calls
 * back through the notify methods.
 */
package com.fenranix.cuso4__v1.ble

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 连接仲裁器 —— 全局只允许一条 BLE 长连接，所有请求经此统一仲裁。
 *
 * 它解决的是两条链路争用同一条物理连接的问题：
 *   - 本机链路：本机发射（[requestLocalDispatch]）
 *   - 远控链路：REMOTE_EXECUTE（[requestRemoteExecute]）
 *   两者互斥，同一时刻只执行一个；远控结束后恢复本地设备连接；
 *   被拒绝的请求返回原因（[RejectReason]），不抢占本地传输。
 *
 * 设计要点：
 *   - BLE 实际动作经 connectAction / disconnectAction 注入。
 *   - 状态变更全部在同一把锁内计算，解锁后再执行回调和副作用——
 *     不在持锁时调用外部动作。
 *   - 远控执行单飞：同一时刻最多一个在途 REMOTE_EXECUTE；在途时再来的远控
 *     即刻返回 [RejectReason.REMOTE_BUSY]。
 *   - 同目标远控不断连：本地链路已经连着目标时，直接复用当前连接。
 */
class ConnectionArbiter(
    private val connectAction: (String) -> Unit,
    private val disconnectAction: () -> Unit,
    private val localDeviceMacs: () -> List<String> = { emptyList() },
    private val remoteExecutor: RemoteExecutor = RemoteExecutor { _, onResult ->
        onResult(RemoteResult.Failed("远控执行器未接线（B1）", deviceError = false))
    },
    val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS,
    val reconnectBackoffMs: Long = DEFAULT_RECONNECT_BACKOFF_MS
) {
    // Authoritative value is machineState, read under the lock; every transition goes through
    // setStateLocked, which also mirrors it to _state.
    enum class State {
        IDLE,             // 无连接，空闲
        CONNECTING,       // 正在连接（用户连接 / 远控后本地恢复）
        CONNECTED,        // 已连接，无任务
        TRANSFERRING,     // 本机传输占用中
        REMOTE_EXECUTING, // 远控链路持有中
        BLOCKED_WAITING   // 远控排队，等待本机传输结束后接管
    }

    /** 连接动作的来源——区分「用户明确操作」与「系统自动恢复」。 */
    private enum class ConnectPurpose { NONE, USER, RESTORE }

    // generation is the value of remoteGeneration when the request was accepted. finishRemote
    // compares it with activeRemote so a late result from an earlier command cannot finish a newer
    // one. For example, A gets 1 and finishes, then B gets 2; a stray callback from A carrying 1
    // is ignored.
    private data class PendingRemote(
        val command: RemoteCommand,
        val onResult: (RemoteResult) -> Unit,
        val generation: Long
    )

    /** 远控执行结果（单次回调）。 */
    sealed class RemoteResult {
        /** 执行成功。 */
        object Ok : RemoteResult()
        /** 被仲裁拒绝：携带原因。 */
        data class Rejected(val reason: RejectReason) : RemoteResult()
        /**
         * 执行失败。[deviceError] 为 true 表示设备侧故障（连接断开 / 执行异常 / BLE 错误），
         * false 表示其他问题；[detail] 为可选附加信息。
         */
        data class Failed(
            val reason: String,
            val deviceError: Boolean = false,
            val detail: Any? = null
        ) : RemoteResult()
    }

    // targetMac is trimmed before it is stored in PendingRemote. id and payload are passed to
    // RemoteExecutor untouched by this class.
    data class RemoteCommand(
        val targetMac: String,
        val id: Long = 0,
        val payload: Any? = null
    )

    /** 把一条 REMOTE_EXECUTE 真正发到 [RemoteCommand.targetMac] 对应的设备。 */
    fun interface RemoteExecutor {
        /**
         * onResult is wrapped by invokeRemoteExecutor. Only the first call whose generation
         * matches activeRemote takes effect; later calls find activeRemote cleared or replaced and
         * return.
         */
        fun execute(command: RemoteCommand, onResult: (RemoteResult) -> Unit)
    }

    /**
     * 发射请求的即时判定（纯判定，不改变仲裁状态）：
     *  - [LocalDispatch.Ready]：可派发，附当前连接的 MAC；
     *  - [LocalDispatch.Rejected]：拒绝，附原因。
     */
    sealed class LocalDispatch {
        data class Ready(val mac: String) : LocalDispatch()
        data class Rejected(val reason: RejectReason) : LocalDispatch()
    }

    /**
     * 连接 / 断开动作的仲裁结果。
     *  - [UserRequest.Accepted]：已受理（可能已连着目标，也可能已发起连接）；
     *  - [UserRequest.Rejected]：拒绝——传输中、远控占用，或显式外连尚未夺权。
     */
    sealed class UserRequest {
        object Accepted : UserRequest()
        data class Rejected(val reason: RejectReason) : UserRequest()

        val accepted: Boolean get() = this is Accepted
        /**
         * Returns null for Accepted, so callers can test acceptance and read the reason in one
         * expression.
         */
        fun rejectReason(): RejectReason? = (this as? Rejected)?.reason
    }

    /** 拒绝原因码——文案由调用方按需映射。 */
    enum class RejectReason {
        TRANSFER_IN_PROGRESS, // 本机传输中
        REMOTE_OCCUPIED,      // 远控已占用 / 排队中
        INVALID_TARGET,       // 目标 MAC 为空
        REMOTE_BUSY,          // 同一时刻已有一条远控在执行或排队
        NOT_TAKEN_OVER,       // 显式外连：链路正被其他设备占用
        NOT_CONNECTED         // 无已连接设备可发射
    }

    // The two defaults are used as the constructor defaults for connectTimeoutMs and
    // reconnectBackoffMs.
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000L
        const val DEFAULT_RECONNECT_BACKOFF_MS = 2_000L

        // 最近连接过的设备列表容量。
        private const val RECENT_CAPACITY = 8
    }

    // Guards every mutable field below except releasing, which is written outside the lock inside
    // a release effect.
    private val lock = Any()

    // Can run ahead of _state, because posts happen after unlocking and postValue delivers
    // asynchronously.
    private var machineState = State.IDLE
    // USER is set by requestConnect and RESTORE by finishRemoteLocked. requestConnect reuses an
    // in-flight connect only when it is USER with the same target, so a user request for the
    // device being restored issues connectAction again.
    private var connectPurpose = ConnectPurpose.NONE
    // Device that CONNECTING waits for. When it is null, notifyConnected accepts any arriving
    // device.
    private var userTargetMac: String? = null
    private var connectedMac: String? = null

    // At most one command is active and one queued. requestRemoteExecute rejects with REMOTE_BUSY
    // whenever either state that holds them is current.
    private var activeRemote: PendingRemote? = null
    private var queuedRemote: PendingRemote? = null
    // True once the executor has been scheduled for activeRemote; it stops a repeated
    // notifyConnected for the same target from running the command twice.
    private var remoteLinkReady = false
    // Incremented only on accepted remote requests, so rejected requests never consume a
    // generation.
    private var remoteGeneration = 0L

    // 最近连接过的设备：每次连接建立即入，最新在前。
    private val usedMacs = ArrayDeque<String>()

    // 由我们的 disconnectAction 触发的断连在途标记；期间到达的断连是意料之内的，忽略。
    @Volatile private var releasing = false

    // Starts at IDLE to match machineState before any transition is posted.
    private val _state = MutableLiveData(State.IDLE)
    val state: LiveData<State> get() = _state

    /** 供 UI 观察；关键动作仍应通过 [requestLocalDispatch] 判定。 */
    fun observe(): LiveData<State> = _state

    fun currentState(): State = synchronized(lock) { machineState }

    /**
     * 本机发射的即时判定 —— 不改变仲裁状态。
     * 传输中已占用连接、远控占用不抢断、未连接无可派发。
     */
    fun requestLocalDispatch(): LocalDispatch = synchronized(lock) {
        // A CONNECTED state with a blank connectedMac still yields NOT_CONNECTED, so Ready always
        // carries a non-blank MAC.
        when (machineState) {
            State.CONNECTED -> {
                val mac = connectedMac
                if (!mac.isNullOrBlank()) LocalDispatch.Ready(mac)
                else LocalDispatch.Rejected(RejectReason.NOT_CONNECTED)
            }
            State.TRANSFERRING ->
                LocalDispatch.Rejected(RejectReason.TRANSFER_IN_PROGRESS)
            State.REMOTE_EXECUTING, State.BLOCKED_WAITING ->
                LocalDispatch.Rejected(RejectReason.REMOTE_OCCUPIED)
            State.IDLE, State.CONNECTING ->
                LocalDispatch.Rejected(RejectReason.NOT_CONNECTED)
        }
    }

    /** 当前链路连接的设备 MAC（无链路时为 null）。 */
    fun currentMac(): String? = synchronized(lock) { connectedMac }

    /** 最近连接过的设备 MAC，最新在前（至多 [RECENT_CAPACITY] 条）。 */
    fun recentlyUsedMacs(): List<String> = synchronized(lock) { usedMacs.toList() }

    // Moves a repeated MAC to the front instead of duplicating it. For example, [B, A] plus A
    // gives [A, B]; a ninth distinct MAC drops the oldest entry.
    private fun rememberUsedLocked(mac: String) {
        usedMacs.remove(mac)
        usedMacs.addFirst(mac)
        while (usedMacs.size > RECENT_CAPACITY) usedMacs.removeLast()
    }

    // ── 用户连接动作仲裁 ─────────────────────────────────────────────────────
    //
    // 判定全部集中于此（同一把锁）：调用方只需执行 [UserRequest]。
    //
    // 显式外连 = requestExternalConnect：已连着非目标设备 / 正在连接非目标设备时
    // 拒绝（Rejected(NOT_TAKEN_OVER)）；requestUserConnect 则可改换目标。

    /** 用户连接某台设备的动作仲裁（见上）。 */
    fun requestUserConnect(mac: String): UserRequest = requestConnect(mac, external = false)

    /**
     * 显式外连仲裁：与 [requestUserConnect] 同判据，但更严——
     * 链路已连着或正在连接其他设备时即拒。
     */
    fun requestExternalConnect(mac: String): UserRequest = requestConnect(mac, external = true)

    // Checks run in order: empty target, transfer, remote, external conflicts, then reuse.
    // Example: an external request for B while CONNECTED to A gets NOT_TAKEN_OVER. The same call
    // through requestUserConnect reaches the else branch and calls connectAction(B) without first
    // calling disconnectAction.
    private fun requestConnect(mac: String, external: Boolean): UserRequest {
        val effects = mutableListOf<() -> Unit>()
        val result: UserRequest = synchronized(lock) {
            val target = mac.trim()
            when {
                target.isEmpty() -> UserRequest.Rejected(RejectReason.INVALID_TARGET)
                // 本地传输链路不可侵占。
                machineState == State.TRANSFERRING ->
                    UserRequest.Rejected(RejectReason.TRANSFER_IN_PROGRESS)
                // 远控占用或排队中：禁止任何链路操作。
                machineState == State.REMOTE_EXECUTING || machineState == State.BLOCKED_WAITING ->
                    UserRequest.Rejected(RejectReason.REMOTE_OCCUPIED)
                // 显式外连：已连或正连其他设备即拒。
                external && machineState == State.CONNECTED && connectedMac != null &&
                    connectedMac != target ->
                    UserRequest.Rejected(RejectReason.NOT_TAKEN_OVER)
                // A CONNECTING state with a null userTargetMac is not treated as a conflict and
                // falls through to the reuse or else branches.
                external && machineState == State.CONNECTING && userTargetMac != null &&
                    userTargetMac != target ->
                    UserRequest.Rejected(RejectReason.NOT_TAKEN_OVER)
                // 已连着目标：原样复用。
                machineState == State.CONNECTED && connectedMac == target -> UserRequest.Accepted
                // 正连向同一目标的用户连接：原样复用在途连接。
                machineState == State.CONNECTING &&
                    connectPurpose == ConnectPurpose.USER && userTargetMac == target ->
                    UserRequest.Accepted
                // 其余情况（含本地恢复在途被用户接管）：提升为用户连接并发起。
                else -> {
                    // Overwrites a RESTORE purpose, so the pending restore is now treated as a
                    // user connect to the new target.
                    connectPurpose = ConnectPurpose.USER
                    userTargetMac = target
                    setStateLocked(State.CONNECTING, effects)
                    effects.add { connectAction(target) }
                    UserRequest.Accepted
                }
            }
        }
        // Effects run only after the lock is released. State is already updated, so a
        // connectAction that calls straight back into notifyConnected sees CONNECTING.
        effects.forEach { it() }
        return result
    }

    /** 用户断开动作仲裁，与 [requestConnect] 同口径。 */
    fun requestDisconnect(): UserRequest {
        // Unlike requestConnect, this allows TRANSFERRING, ending the transfer state directly in
        // IDLE.
        val effects = mutableListOf<() -> Unit>()
        val result: UserRequest = synchronized(lock) {
            when (machineState) {
                // 远控占用或排队中：禁止任何链路操作。
                State.REMOTE_EXECUTING, State.BLOCKED_WAITING ->
                    UserRequest.Rejected(RejectReason.REMOTE_OCCUPIED)
                // 已空闲：无链路可断，幂等受理。
                State.IDLE -> UserRequest.Accepted
                // 有链路（已连 / 传输中 / 连接中）：置空闲并关闭连接。
                else -> {
                    connectPurpose = ConnectPurpose.NONE
                    userTargetMac = null
                    // connectedMac is cleared and the state is IDLE before disconnectAction runs.
                    // The resulting notifyDisconnected therefore hits the IDLE branch and does
                    // nothing, even though it is not wrapped by queueRelease.
                    connectedMac = null
                    setStateLocked(State.IDLE, effects)
                    effects.add { disconnectAction() }
                    UserRequest.Accepted
                }
            }
        }
        effects.forEach { it() }
        return result
    }

    // ── 远控仲裁 ────────────────────────────────────────────────────────────

    /**
     * 一条远控 REMOTE_EXECUTE 请求。
     * - 空闲/连接中/已连 → 执行；传输中 → 排队；远控在途/排队中 → [RejectReason.REMOTE_BUSY]；
     *   targetMac 为空 → [RejectReason.INVALID_TARGET]。
     * @param onResult 单次结果回调（在仲裁锁外调用）。被拒绝时在本次调用返回前回调。
     * @return true 表示请求已受理（结果稍后给出）；false 表示已被拒绝。
     */
    fun requestRemoteExecute(command: RemoteCommand, onResult: (RemoteResult) -> Unit): Boolean {
        // Rejections still go through effects, so onResult runs before this method returns false.
        // Example: during TRANSFERRING, the command is queued, the state becomes BLOCKED_WAITING,
        // and the method returns true with no executor call yet.
        val effects = mutableListOf<() -> Unit>()
        val accepted = synchronized(lock) {
            when {
                command.targetMac.isBlank() -> {
                    effects.add { onResult(RemoteResult.Rejected(RejectReason.INVALID_TARGET)) }
                    false
                }
                // Also covers a second request arriving while the first is still queued behind a
                // transfer.
                machineState == State.REMOTE_EXECUTING || machineState == State.BLOCKED_WAITING -> {
                    effects.add { onResult(RemoteResult.Rejected(RejectReason.REMOTE_BUSY)) }
                    false
                }
                else -> {
                    remoteGeneration += 1
                    val pending = PendingRemote(
                        command = command.copy(targetMac = command.targetMac.trim()),
                        onResult = onResult,
                        generation = remoteGeneration
                    )
                    // Only TRANSFERRING queues; IDLE, CONNECTING and CONNECTED start immediately,
                    // abandoning any user or restore connect in flight.
                    if (machineState == State.TRANSFERRING) {
                        // 不抢占本地传输：排队，等传输结束后接管。
                        queuedRemote = pending
                        setStateLocked(State.BLOCKED_WAITING, effects)
                    } else {
                        startRemoteLocked(pending, effects)
                    }
                    true
                }
            }
        }
        effects.forEach { it() }
        return accepted
    }

    /** 在仲裁锁内启动远控：已连着目标则直接执行，否则释放当前连接并连接目标。 */
    private fun startRemoteLocked(pending: PendingRemote, effects: MutableList<() -> Unit>) {
        // Clears the queue slot first because this is also called with the queued command from
        // notifyTransferFinished and notifyDisconnected.
        queuedRemote = null
        activeRemote = pending
        remoteLinkReady = false
        // 清空任何遗留的用户连接意图。
        connectPurpose = ConnectPurpose.NONE
        userTargetMac = null
        // Once REMOTE_EXECUTING is set, requestConnect and requestDisconnect reject until
        // finishRemoteLocked moves the state on.
        setStateLocked(State.REMOTE_EXECUTING, effects)

        val target = pending.command.targetMac
        // Compared after trimming, so a connected "AA" matches a requested " AA ".
        if (connectedMac == target) {
            // 本地链路已连着目标：复用当前连接。
            remoteLinkReady = true
            effects.add { invokeRemoteExecutor(pending) }
        } else {
            if (connectedMac != null) {
                // 已连着别台设备：先释放，再连接目标。
                connectedMac = null
                // Effect order here is state post, then a release (with releasing set), then
                // connectAction, so the old link is dropped before the target is dialed.
                queueRelease(effects)
            }
            // 远控指令在目标连接建立后经 notifyConnected 下发。
            effects.add { connectAction(target) }
        }
    }

    // Runs as an effect outside the lock. The executor may call onFinish synchronously, because
    // finishRemote takes the lock itself.
    private fun invokeRemoteExecutor(pending: PendingRemote) {
        val gen = pending.generation
        val onFinish = { result: RemoteResult -> finishRemote(gen, result) }
        try {
            remoteExecutor.execute(pending.command, onFinish)
        } catch (e: Exception) {
            // 执行器自身抛异常不得让调用方无限等待：收敛为一次 Failed（仍走单次回调）。
            finishRemote(gen, RemoteResult.Failed(
                "远控执行异常: ${e.message ?: e.javaClass.simpleName}",
                deviceError = true
            ))
        }
    }

    /** 执行器结束（正常 / 异常）：generation 对不上即忽略。 */
    private fun finishRemote(generation: Long, result: RemoteResult) {
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // No active command means the result has already been handled by a disconnect, an
            // error or an earlier callback, so it is dropped.
            val pending = activeRemote ?: return
            if (pending.generation != generation) return
            finishRemoteLocked(pending, result, effects, releaseLink = true)
        }
        effects.forEach { it() }
    }

    /**
     * 在仲裁锁内收尾远控：回调结果、释放远控链路、转入本地恢复。
     * @param releaseLink 为 true 且当前链路连着远控目标时释放该链路；链路已断开时传 false。
     */
    private fun finishRemoteLocked(
        pending: PendingRemote,
        result: RemoteResult,
        effects: MutableList<() -> Unit>,
        releaseLink: Boolean
    ) {
        // Repeats the generation check because notifyDisconnected and notifyError call this
        // directly, not through finishRemote.
        if (activeRemote?.generation != pending.generation) return
        activeRemote = null
        remoteLinkReady = false
        connectPurpose = ConnectPurpose.NONE
        userTargetMac = null
        // Read before connectedMac is cleared. When the link is on another device, or the target
        // never connected, no release is queued.
        val linkHeld = connectedMac == pending.command.targetMac
        connectedMac = null

        // The result callback is queued before the release and the restore connect, so the caller
        // hears the outcome first.
        effects.add { pending.onResult(result) }
        if (releaseLink && linkHeld) queueRelease(effects)

        // 恢复本地连接：连接本机设备列表中首个设备；无本机设备则回 IDLE。
        val last = firstLocalMacLocked()
        if (last != null) {
            connectPurpose = ConnectPurpose.RESTORE
            userTargetMac = last
            setStateLocked(State.CONNECTING, effects)
            effects.add { connectAction(last) }
        } else {
            setStateLocked(State.IDLE, effects)
        }
    }

    // ── BLE 层回注 ───────────────────────────────────────────────────────────

    /**
     * 连接已建立。
     * - 远控执行中且为远控目标 → 在此下发远控指令（同目标的二次到达忽略）；
     * - 连接中且为目标（或无指定目标） → 进入 CONNECTED；
     * - 空闲时到达的连接 → 进入 CONNECTED；
     * - 已连接 / 传输中 / 远控排队 → 只更新当前链路记录。
     */
    fun notifyConnected(mac: String?) {
        // Null or blank MACs are dropped before the lock is taken, so no state changes on them.
        val incoming = mac?.trim().orEmpty()
        if (incoming.isEmpty()) return
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            when (machineState) {
                // 远控在途：目标到达即下发；其他设备到达不打断远控。
                State.REMOTE_EXECUTING -> {
                    val pending = activeRemote
                    // A different device arriving during remote execution leaves connectedMac
                    // unchanged, so it is not recorded as the current link.
                    if (pending != null && pending.command.targetMac == incoming) {
                        connectedMac = incoming
                        rememberUsedLocked(incoming)
                        if (!remoteLinkReady) {
                            remoteLinkReady = true
                            effects.add { invokeRemoteExecutor(pending) }
                        }
                        // 同目标二次到达：remoteLinkReady 已置位，保持 no-op。
                    }
                }
                // 已连接 / 传输中 / 远控排队：按当前链路记录。
                State.CONNECTED, State.TRANSFERRING, State.BLOCKED_WAITING -> {
                    // The state is kept; only the link record and recent list change, so a queued
                    // remote still compares its target against the latest MAC.
                    connectedMac = incoming
                    rememberUsedLocked(incoming)
                }
                State.IDLE -> {
                    connectedMac = incoming
                    rememberUsedLocked(incoming)
                    setStateLocked(State.CONNECTED, effects)
                }
                State.CONNECTING -> {
                    val wanted = userTargetMac
                    // A mismatched device is ignored without updating connectedMac, and the state
                    // keeps waiting for the wanted target.
                    if (wanted == null || wanted == incoming) {
                        // 正连的目标到达 → 进入 CONNECTED。
                        connectedMac = incoming
                        connectPurpose = ConnectPurpose.NONE
                        userTargetMac = null
                        rememberUsedLocked(incoming)
                        setStateLocked(State.CONNECTED, effects)
                    }
                    // 目标不匹配：保持连接中状态，不记录。
                }
            }
        }
        effects.forEach { it() }
    }

    /** 连接断开（含被动断连）。我们自己触发的断连不改变仲裁状态。 */
    fun notifyDisconnected() {
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Set only while a queueRelease effect is running disconnectAction, so only
            // notifications arriving during that call are skipped.
            if (releasing) return
            when (machineState) {
                // 远控执行中链路断开 = 设备侧故障，报告失败后转入本地恢复。
                State.REMOTE_EXECUTING -> {
                    val pending = activeRemote
                    if (pending != null) {
                        // releaseLink is false because the link is already gone, so no
                        // disconnectAction is issued; a local restore still starts.
                        finishRemoteLocked(
                            pending,
                            RemoteResult.Failed("设备连接已断开", deviceError = true),
                            effects,
                            releaseLink = false
                        )
                    } else {
                        connectedMac = null
                        setStateLocked(State.IDLE, effects)
                    }
                }
                State.TRANSFERRING -> {
                    connectedMac = null
                    setStateLocked(State.IDLE, effects)
                }
                // 远控排队中链路断开：排队的远控立即接管。
                State.BLOCKED_WAITING -> {
                    connectedMac = null
                    val next = queuedRemote
                    if (next != null) {
                        startRemoteLocked(next, effects)
                    } else {
                        setStateLocked(State.IDLE, effects)
                    }
                }
                State.CONNECTING -> {
                    connectPurpose = ConnectPurpose.NONE
                    userTargetMac = null
                    connectedMac = null
                    setStateLocked(State.IDLE, effects)
                }
                State.CONNECTED -> {
                    connectedMac = null
                    setStateLocked(State.IDLE, effects)
                }
                State.IDLE -> Unit
            }
        }
        effects.forEach { it() }
    }

    /** BLE 错误。 */
    fun notifyError(reason: String? = null) {
        // A null or blank reason is replaced by a fixed text, so Failed.reason is never blank
        // here.
        val text = if (reason.isNullOrBlank()) "BLE 异常" else reason
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            when (machineState) {
                // 远控执行中出错 → 报告失败，释放链路并转入本地恢复。
                State.REMOTE_EXECUTING -> {
                    val pending = activeRemote
                    if (pending != null) {
                        finishRemoteLocked(
                            pending,
                            RemoteResult.Failed(text, deviceError = true),
                            effects,
                            releaseLink = true
                        )
                    } else {
                        connectedMac = null
                        setStateLocked(State.IDLE, effects)
                    }
                }
                // 连接中出错 → 回 IDLE，不重试。
                State.CONNECTING -> {
                    connectPurpose = ConnectPurpose.NONE
                    userTargetMac = null
                    connectedMac = null
                    setStateLocked(State.IDLE, effects)
                }
                // 其他状态不处理。
                else -> Unit
            }
        }
        effects.forEach { it() }
    }

    // ── 本地传输 ────────────────────────────────────────────────────────────

    /** 本机传输开始：已连接时进入占用态。 */
    fun notifyTransferStarted() {
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Ignored in every other state, so a transfer reported while CONNECTING, for example,
            // is not tracked.
            if (machineState == State.CONNECTED) {
                setStateLocked(State.TRANSFERRING, effects)
            }
        }
        effects.forEach { it() }
    }

    /**
     * 本机传输结束：释放占用；有排队远控则立即接管，
     * 否则有链路回到已连接，无链路回到空闲。
     */
    fun notifyTransferFinished() {
        val effects = mutableListOf<() -> Unit>()
        synchronized(lock) {
            when (machineState) {
                State.TRANSFERRING -> {
                    // connectedMac may have been cleared during the transfer, so the state falls
                    // back to IDLE rather than CONNECTED.
                    setStateLocked(if (connectedMac != null) State.CONNECTED else State.IDLE, effects)
                }
                State.BLOCKED_WAITING -> {
                    val next = queuedRemote
                    if (next != null) {
                        startRemoteLocked(next, effects)
                    } else {
                        setStateLocked(if (connectedMac != null) State.CONNECTED else State.IDLE, effects)
                    }
                }
                else -> Unit
            }
        }
        effects.forEach { it() }
    }

    // ── 内部工具 ─────────────────────────────────────────────────────────────

    /** 仅在锁内调用；状态发布作为副作用延后到解锁后执行。 */
    private fun setStateLocked(newState: State, effects: MutableList<() -> Unit>) {
        // Identical states post nothing, so observers see only real transitions.
        if (machineState == newState) return
        machineState = newState
        // postValue hands off to the main thread. If several values are posted before it runs,
        // observers may see only the last one.
        effects.add { _state.postValue(newState) }
    }

    /** 释放自己触发的那次断连，期间到达的断连通知被忽略。 */
    private fun queueRelease(effects: MutableList<() -> Unit>) {
        // releasing is reset in finally, so an exception from disconnectAction does not leave
        // disconnect notifications suppressed.
        effects.add {
            releasing = true
            try {
                disconnectAction()
            } finally {
                releasing = false
            }
        }
    }

    /** 首个非空本机设备 MAC（已去除首尾空白）；没有则为 null。 */
    private fun firstLocalMacLocked(): String? =
        localDeviceMacs().asSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
}

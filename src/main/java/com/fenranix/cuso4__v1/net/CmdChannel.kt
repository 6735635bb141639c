/*
 * Runs a pull loop for one client: each tick sends a presence heartbeat when it is due, carrying
 * the device fields fed in by the host and the agent switch. While the agent is enabled, the tick
 * then polls pending commands after the since watermark and hands the result to polled. A
 * generation counter works with nextHeartbeatSec, so a reset caused by new device data or a switch
 * change during an in-flight heartbeat is not overwritten by that heartbeat's schedule. run calls
 * tick repeatedly and sleeps for the returned interval.
 */
package com.fenranix.cuso4__v1.net

import kotlinx.coroutines.delay

/**
 * 命令"拉"链路：按需发送心跳，并轮询 pending 命令，把结果交给 polled。
 * 下次间隔由服务端返回的 nextInSec 决定；请求失败时通过 onError 上报。
 *
 * 无 Context/DataStore；held sn 等设备信息由宿主喂入（updateDevice）；时间口径为 epoch 秒。
 * `since` 水位线只增不减，宿主可通过 currentSince 读取、启动时以 restoreSince 恢复。
 */
class CmdChannel(
    private val client: ServerClient,
    private val clientId: String,
    private val appVer: String,
    private val polled: suspend (CmdApi.PendingResult) -> Unit,
    private val onError: (ApiFailure) -> Unit = {},
    private val nowSec: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    @Volatile var heldSn: Long? = null; private set
    @Volatile var heldUserBytes: Long? = null; private set
    @Volatile var fwVer: String? = null; private set
    @Volatile var deviceState: Int? = null; private set

    @Volatile private var nextHeartbeatSec = 0L
    @Volatile private var heartbeatGen = 0
    /** 成功完成的 pending 轮询次数。 */
    var pollCount = 0; private set

    private var since = 0L
    /** 客户端代理总开关（默认开）；关闭时不轮询，固定 10 秒空转。 */
    @Volatile var agentEnabled = true; private set
    var lastNextInSec = 10; private set

    /** 喂入最新设备信息（心跳携带）；任一字段变化时立即重排心跳一次。 */
    fun updateDevice(heldSn: Long?, heldUserBytes: Long? = this.heldUserBytes, fwVer: String? = this.fwVer, deviceState: Int? = this.deviceState) {
        // The change check runs before the fields are assigned; the default arguments keep the
        // current values, so passing only heldSn compares and changes only that field.
        val changed = this.heldSn != heldSn || this.heldUserBytes != heldUserBytes ||
            this.fwVer != fwVer || this.deviceState != deviceState
        this.heldSn = heldSn
        this.heldUserBytes = heldUserBytes
        this.fwVer = fwVer
        this.deviceState = deviceState
        if (changed) resetHeartbeat()
    }

    // Incrementing the generation invalidates any heartbeat already in flight, and setting the
    // time to 0 makes the next tick send a heartbeat, since now >= 0.
    private fun resetHeartbeat() = synchronized(this) { heartbeatGen++; nextHeartbeatSec = 0L }

    // Example: a tick captures gen 3, and updateDevice raises it to 4 during the beat; the ack's
    // schedule is dropped and the time stays 0.
    private fun scheduleHeartbeat(at: Long, gen: Int) = synchronized(this) { if (gen == heartbeatGen) nextHeartbeatSec = at }

    /** 代理开关：变化时立即重排心跳一次。 */
    fun setAgentEnabled(enabled: Boolean) {
        if (agentEnabled != enabled) { agentEnabled = enabled; resetHeartbeat() }
    }

    /** 当前 since（供宿主持久化）。 */
    fun currentSince(): Long = since

    /** 恢复 since：只前进不后退（取与现值较大者）。 */
    fun restoreSince(value: Long) { if (value > since) since = value }

    /** 执行一轮心跳（按需）+ pending 轮询；返回下次间隔秒（pending nextInSec；失败或代理关闭时为 10）。 */
    suspend fun tick(): Int {
        val now = nowSec()
        if (now >= nextHeartbeatSec) {
            // The generation is captured before the network call so the schedule can be checked
            // against later resets.
            val gen = heartbeatGen
            try {
                val ack = PresenceApi.beat(client, clientId, appVer, heldSn, heldUserBytes, fwVer, deviceState, agentEnabled)
                scheduleHeartbeat(now + ack.nextInSec, gen)
            } catch (e: ApiException) {
                onError(e.failure)
                scheduleHeartbeat(now + HEARTBEAT_RETRY_SEC, gen)
            }
        }
        // A heartbeat is still sent while the agent is off, reporting agentEnabled as false.
        if (!agentEnabled) return 10 // 代理关闭：不轮询
        return try {
            val result = CmdApi.pending(client, clientId, since)
            pollCount++
            lastNextInSec = result.nextInSec
            // Example: with since 5 and cmdIds 7 and 9, since becomes 9; an empty list leaves it
            // at 5. This happens before polled runs.
            result.cmds.maxOfOrNull { it.cmdId }?.let { if (it > since) since = it }
            polled(result)
            result.nextInSec
        } catch (e: ApiException) {
            onError(e.failure)
            // 轮询失败：10 秒后重试
            10
        }
    }

    /** 轮询循环；以 200ms 切片等待，以便及时响应 isActive 变为 false。 */
    suspend fun run(isActive: () -> Boolean) {
        while (isActive()) {
            val nextInSec = tick()
            var slept = 0
            // Example: nextInSec 3 gives 15 slices of 200 ms. A value of 0 or less skips the
            // sleep, so the next tick runs at once.
            while (slept < nextInSec * 1000 && isActive()) {
                delay(SLICE_MS)
                slept += SLICE_MS.toInt()
            }
        }
    }

    companion object {
        const val HEARTBEAT_RETRY_SEC = 10L
        private const val SLICE_MS = 200L
    }
}

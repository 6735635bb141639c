/*
 * Runs at most one glasses send at a time: sendLatest claims an atomic flag, runs dispatchOnce
 * through the injected launch, then posts the outcome and clears the flag through main.
 * dispatchOnce reads a live gate snapshot from env, asks the policy for a decision, copies the
 * allowed file, plays the copy and deletes it afterwards.
 */
package com.fenranix.cuso4__v1.glasses

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 严格门卫：独占发送 + 协程执行 + copy 快照 + finally 删快照。
 *
 * - 发送期间重复请求直接拒绝
 * - 每次发送都实时读取 file / sizeBytes / validate / 容量 / 电量
 * - 发送端使用复制出的快照，结束后无论成败都删除快照
 */
class GlassesDistributor(
    private val env: GlassesDispatchEnv,
    private val launch: (suspend () -> Unit) -> Unit,
    private val main: (() -> Unit) -> Unit,
) {
    /**
     * Set by sendLatest and cleared only inside the main callback, just before onDone runs.
     */
    private val sending = AtomicBoolean(false)

    /** 是否独占发送中 */
    fun isSending(): Boolean = sending.get()

    /**
     * 发送最新文件。已在发送中则直接拒绝；
     * 发送结束后经 main 回传结果。
     */
    fun sendLatest(onDone: (GlassesDispatchOutcome) -> Unit) {
        // Atomic claim, so two concurrent calls cannot both start; the loser gets ALREADY_SENDING
        // synchronously.
        if (!sending.compareAndSet(false, true)) {
            onDone(GlassesDispatchOutcome.Rejected(GlassesDispatchFailure.ALREADY_SENDING))
            return
        }
        launch {
            val outcome = try {
                dispatchOnce()
            } catch (_: Throwable) {
                GlassesDispatchOutcome.Rejected(GlassesDispatchFailure.TRANSFER_FAILED)
            }
            main {
                // 复位独占位
                sending.set(false)
                onDone(outcome)
            }
        }
    }

    /**
     * 单次发送链路：门禁决策 → 复制快照 → 播放 → 删除快照。
     *
     * 播放抛出的异常在删除快照后继续上抛。
     */
    private suspend fun dispatchOnce(): GlassesDispatchOutcome {
        // 请求本地发送通道
        val dispatch = env.requestLocalDispatch()
        // 实时快照
        val file = env.latestFile()
        val size = file?.length() ?: 0L
        // A missing file, or a validate call that throws, counts as invalid.
        val valid = file?.let { runCatching { env.validate(it) }.getOrDefault(false) } ?: false
        // A failing env read becomes null, which the policy treats as unknown and does not block
        // on.
        val capacity = runCatching { env.capacityBytes() }.getOrDefault(null)
        val battery = runCatching { env.batteryPercent() }.getOrDefault(null)
        val decision = GlassesDispatchPolicy.decide(
            GlassesDispatchGate(
                dispatch = dispatch,
                file = file,
                valid = valid,
                sizeBytes = size,
                capacityBytes = capacity,
                batteryPercent = battery,
            ),
        )
        val allow = when (decision) {
            is GlassesDispatchDecision.Allow -> decision
            is GlassesDispatchDecision.Deny ->
                return GlassesDispatchOutcome.Rejected(decision.failure)
        }
        // 复制快照
        val snapshot = env.copySnapshot(allow.file)
            ?: return GlassesDispatchOutcome.Rejected(GlassesDispatchFailure.COPY_FAILED)
        // Deletion runs in finally, and its own failure is swallowed so it cannot replace the play
        // result.
        try {
            // 播放快照
            val result = env.play(snapshot)
            val fail = GlassesDispatchPolicy.playFailure(result)
            return if (fail == null) {
                GlassesDispatchOutcome.Sent(allow.mac)
            } else {
                GlassesDispatchOutcome.Rejected(fail)
            }
        } finally {
            // 成功/失败/异常都删除快照
            runCatching { env.deleteSnapshot(snapshot) }
        }
    }
}

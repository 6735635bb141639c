/*
 * Tracks one process-wide pipeline stage and the time of its latest activity, so a watchdog can
 * call shouldAbort to spot a stage that has gone quiet. Callers reset at the start, then enter
 * stages and tick while working. Example: with the last tick at 1000 and now at 4500, silentMs is
 * 3500 and shouldAbort(3000) is true.
 */
package com.fenranix.cuso4__v1.util

import android.util.Log

/**
 * 生成流水线的心跳:记录当前阶段和最近一次活动时间,供调用方判断是否长时间没有进展。
 */
object GenerationPulse {

    private const val TAG = "CuProgress"

    /** 提供"此刻"的时间来源,测试可替换。 */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    /** 当前阶段名,空串表示不在任何阶段。 */
    @Volatile
    var stage: String = ""
        private set

    /** 进入当前阶段的时间。 */
    @Volatile
    var stageSinceMs: Long = 0L
        private set

    /** 最近一次活动时间,由 [reset]/[enter]/[tick] 更新;0 表示还没有心跳。 */
    @Volatile
    private var lastTickMs: Long = 0L

    /** 清空阶段,并把阶段起点和心跳都设为此刻。 */
    fun reset() {
        val now = clock()
        stage = ""
        stageSinceMs = now
        lastTickMs = now
    }

    /** 进入阶段 [name]:阶段变化时更新阶段起点并打日志;无论是否变化都记一次心跳。 */
    fun enter(name: String) {
        val now = clock()
        // Entering the current stage again only refreshes the heartbeat; it keeps stageSinceMs and
        // skips the log.
        if (name != stage) {
            stage = name
            stageSinceMs = now
            runCatching { Log.i(TAG, "stage=$name at=$now") }
        }
        lastTickMs = now
    }

    /** 记一次心跳。 */
    fun tick() {
        lastTickMs = clock()
    }

    /** 距上次心跳的毫秒数;还没有心跳时为 0。 */
    fun silentMs(now: Long = clock()): Long =
        if (lastTickMs <= 0) 0L else (now - lastTickMs).coerceAtLeast(0L)

    /** 处于某个阶段、已有心跳且静默超过 [timeoutMs] 时返回 true。 */
    fun shouldAbort(timeoutMs: Long, now: Long = clock()): Boolean =
        stage.isNotEmpty() && lastTickMs > 0 && silentMs(now) > timeoutMs

    /** 测试用:清空状态。 */
    internal fun resetForTest(now: Long = 0L) {
        // Unlike reset, this leaves no heartbeat, so shouldAbort stays false until enter or tick
        // runs.
        stage = ""; stageSinceMs = now; lastTickMs = 0L
    }
}

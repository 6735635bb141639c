package com.fenranix.cuso4__v1.glasses

/**
 * 认证请求去重（纯逻辑）。
 *
 * 用法：
 * ```
 * val seq = dedup.begin()            // 发码之前占位
 * // 请求未真正发出时：dedup.cancel()
 * // 收到结果后：
 * if (dedup.accept(resultSeq)) { /* 处理 */ } else { /* 丢弃 */ }
 * ```
 */
class GlassesAuthDedup {
    /**
     * seq only increases, so a result from an earlier begin never matches the current pending.
     */
    private var seq = 0L
    private var pending = 0L
    private var inFlight = false

    /** 占位一次认证请求，返回新 seq。会覆盖旧 pending（旧 seq 因此失效）。 */
    @Synchronized fun begin(): Long {
        seq += 1
        pending = seq
        inFlight = true
        return seq
    }

    /** 仅追踪/诊断用，不改变在途状态。 */
    @Synchronized fun pendingSeq(): Long = pending

    val isAwaitingResult: Boolean @Synchronized get() = inFlight

    /**
     * 接受一个结果 seq；true = 处理，false = 丢弃。
     * 只接受「在途 且 匹配 pending」的 seq。
     */
    fun accept(candidate: Long): Boolean {
        synchronized(this) {
            // The first match clears inFlight, so a duplicate result with the same seq is dropped.
            if (!inFlight || candidate != pending) return false
            inFlight = false
        }
        return true
    }

    /** 取消在途状态，之后的结果都会被丢弃。 */
    @Synchronized fun cancel() {
        inFlight = false
    }
}

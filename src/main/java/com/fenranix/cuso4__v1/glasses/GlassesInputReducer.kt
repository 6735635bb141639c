/*
 * Tells single wakes from double wakes using one stored time of an unanswered first wake, which
 * onWake and onTimer both read and clear. The caller arms a timer for each returned wait and calls
 * onTimer when it fires. With 350 ms, a wake at 0 gives Wait(350), then a wake at 200 gives
 * DOUBLE, or onTimer at 350 gives SINGLE.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 唤醒事件的单击/双击识别器（纯类，无协程、无 Android）。
 *
 * 第一下不立即发 SINGLE，挂起等窗口到期：窗口内第二下 → 发 DOUBLE；到期仍只有一下 → 发 SINGLE。
 * 时间全由调用方喂入，定时器由调用方实现，本类只管「何时发什么」。
 *
 * @property windowMs 判双击窗口长度（ms），必须 > 0；[0, windowMs) 内的第二下算双击。
 */
class GlassesInputReducer(val windowMs: Long = DEFAULT_WINDOW_MS) {
    private var firstWakeAtMs: Long? = null

    init {
        require(windowMs > 0L) { "windowMs 必须 > 0" }
    }

    /** 收到一次唤醒。 */
    fun onWake(nowMs: Long): GlassesWakeStep {
        val pending = firstWakeAtMs
        if (pending == null) {
            firstWakeAtMs = nowMs
            return GlassesWakeStep.Wait(windowMs)
        }
        // The comparison is strict, so a second wake exactly windowMs later is not a double.
        if (nowMs - pending < windowMs) {
            firstWakeAtMs = null
            return GlassesWakeStep.Emit(GlassesGesture.DOUBLE)
        }
        // 上一下已过窗口：先发它的 SINGLE，本次另起一个窗口
        firstWakeAtMs = nowMs
        return GlassesWakeStep.Emit(GlassesGesture.SINGLE, windowMs)
    }

    /** 定时器到期时调用。 */
    fun onTimer(nowMs: Long): GlassesWakeStep {
        val pending = firstWakeAtMs ?: return GlassesWakeStep.Idle
        val elapsed = nowMs - pending
        if (elapsed >= windowMs) {
            firstWakeAtMs = null
            return GlassesWakeStep.Emit(GlassesGesture.SINGLE)
        }
        // A timer that fires early waits only for the remaining time: pending at 0 and called at
        // 100 gives Wait(250).
        return GlassesWakeStep.Wait(windowMs - elapsed)
    }

    fun hasPending(): Boolean = firstWakeAtMs != null

    fun reset() {
        firstWakeAtMs = null
    }

    companion object {
        const val DEFAULT_WINDOW_MS = 350L
    }
}

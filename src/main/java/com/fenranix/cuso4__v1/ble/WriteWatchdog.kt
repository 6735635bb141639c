/*
 * Guards one outstanding write with a single timeout Runnable posted through the injected
 * callbacks; arm replaces any earlier timer and disarm cancels it.
 */
package com.fenranix.cuso4__v1.ble

/**
 * 写回执看门狗：每发出一帧写请求就 [arm]，收到回执后 [disarm]；超时未解除则回调 onTimeout。
 */
class WriteWatchdog(
    private val timeoutMs: Long,
    private val post: (Runnable, Long) -> Unit,
    private val remove: (Runnable) -> Unit,
    private val onTimeout: () -> Unit,
) {
    private var pending: Runnable? = null
    val isArmed: Boolean get() = pending != null

    /** 写已发出：（重）装一只超时看门狗；已有则先作废再装。 */
    fun arm() {
        disarm()
        val r = object : Runnable {
            override fun run() {
                // Identity check: a timer already superseded by arm or disarm does nothing even if
                // it still runs.
                if (pending !== this) return
                pending = null
                onTimeout()
            }
        }
        pending = r
        post(r, timeoutMs)
    }

    /** 作废当前看门狗（若有）。 */
    fun disarm() {
        pending?.let(remove)
        pending = null
    }
}

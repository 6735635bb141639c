/*
 * Abstraction for the send step, which reports its dispatch outcome through a callback.
 */
package com.fenranix.cuso4__v1.glasses

internal interface GlassesAutoSender {
    /** 发送，结果经 [onDone] 回传。 */
    fun send(onDone: (GlassesDispatchOutcome) -> Unit)
}

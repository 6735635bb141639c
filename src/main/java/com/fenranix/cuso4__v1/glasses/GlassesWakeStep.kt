/*
 * Three step kinds: emit a gesture with an optional follow-up delay, wait a delay, or idle.
 */
package com.fenranix.cuso4__v1.glasses

sealed interface GlassesWakeStep {
    data class Emit(
        val gesture: GlassesGesture,
        val nextDelayMs: Long? = null,
    ) : GlassesWakeStep

    data class Wait(val delayMs: Long) : GlassesWakeStep

    data object Idle : GlassesWakeStep
}

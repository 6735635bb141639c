package com.fenranix.cuso4__v1.glasses

/**
 * With the default lastActivityMs of 0, an autoSleep tick at 10_000 or later sleeps at once.
 */
data class SleepState(
    val phase: SleepPhase = SleepPhase.AWAKE,
    /** When waking, return here (sleep or interrupt origin). */
    val returnScreen: GlassesScreen? = null,
    /** Last user interaction or tick accepted while awake. */
    val lastActivityMs: Long = 0L,
    /** When [phase] is [SleepPhase.NOTICE_INTERRUPT], expire after this time. */
    val noticeUntilMs: Long = 0L,
) {
    val asleep: Boolean get() = phase == SleepPhase.ASLEEP

    val noticeInterrupt: Boolean get() = phase == SleepPhase.NOTICE_INTERRUPT
}

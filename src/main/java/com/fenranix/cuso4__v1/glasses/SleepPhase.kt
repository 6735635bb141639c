/*
 * Phases of the sleep state machine that SleepMachine.reduce branches on.
 */
package com.fenranix.cuso4__v1.glasses

enum class SleepPhase {
    AWAKE,
    ASLEEP,
    NOTICE_INTERRUPT,
}

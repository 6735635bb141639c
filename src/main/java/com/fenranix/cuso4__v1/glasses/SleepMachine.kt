/*
 * A pure reducer: reduce takes a SleepState, an event and the current time, and returns a
 * SleepTransition holding the next state and the effects to run. It keeps no state itself, so the
 * caller must store each returned state and pass it back with the next event. Ticks drive
 * auto-sleep and notice expiry. finishNotice and enterSleep hold the shared logic for leaving a
 * notice and for going to sleep.
 */
package com.fenranix.cuso4__v1.glasses

object SleepMachine {
    const val IDLE_TO_SLEEP_MS = 10_000L
    const val NOTICE_DISPLAY_MS = 10_000L

    /**
     * currentScreen is saved as the return screen only when sleep starts from AWAKE; if it is
     * omitted, the stored returnScreen is reused.
     */
    fun reduce(
        state: SleepState,
        event: SleepEvent,
        nowMs: Long,
        autoSleep: Boolean,
        currentScreen: GlassesScreen? = state.returnScreen,
    ): SleepTransition = when (event) {
        SleepEvent.Activity -> SleepTransition(
            state.copy(lastActivityMs = nowMs),
        )

        SleepEvent.Tick -> when (state.phase) {
            SleepPhase.ASLEEP -> SleepTransition(state)

            SleepPhase.NOTICE_INTERRUPT -> {
                // For example, a NoticeShown at 5000 sets noticeUntilMs to 15000, so the first
                // tick at or after 15000 ends the notice.
                if (nowMs >= state.noticeUntilMs) {
                    finishNotice(state, nowMs, autoSleep)
                } else {
                    SleepTransition(state)
                }
            }

            SleepPhase.AWAKE -> {
                // With auto-sleep off, each tick refreshes lastActivityMs, so enabling it later
                // starts the idle count from the last tick.
                if (!autoSleep) {
                    SleepTransition(state.copy(lastActivityMs = nowMs))
                } else if (nowMs - state.lastActivityMs >= IDLE_TO_SLEEP_MS) {
                    enterSleep(state, currentScreen, nowMs)
                } else {
                    SleepTransition(state)
                }
            }
        }

        SleepEvent.Enter -> when (state.phase) {
            SleepPhase.ASLEEP -> SleepTransition(state)
            SleepPhase.AWAKE -> enterSleep(state, currentScreen, nowMs)
            // Leaving a notice keeps the screen saved before it; enterSleep ignores currentScreen
            // in this phase anyway.
            SleepPhase.NOTICE_INTERRUPT -> enterSleep(
                state,
                state.returnScreen,
                nowMs,
            )
        }

        SleepEvent.Wake -> when (state.phase) {
            SleepPhase.AWAKE -> SleepTransition(
                state.copy(lastActivityMs = nowMs),
            )
            // Waking builds a fresh state, which drops returnScreen and noticeUntilMs.
            SleepPhase.ASLEEP,
            SleepPhase.NOTICE_INTERRUPT,
            -> SleepTransition(
                state = SleepState(
                    phase = SleepPhase.AWAKE,
                    returnScreen = null,
                    lastActivityMs = nowMs,
                ),
                effects = listOf(SleepEffect.EXIT_SLEEP),
            )
        }

        SleepEvent.NoticeShown -> when (state.phase) {
            SleepPhase.AWAKE -> SleepTransition(
                state.copy(lastActivityMs = nowMs),
            )
            // A repeated notice restarts the window from now. A notice shown while awake only
            // counts as activity.
            SleepPhase.ASLEEP,
            SleepPhase.NOTICE_INTERRUPT,
            -> SleepTransition(
                state = state.copy(
                    phase = SleepPhase.NOTICE_INTERRUPT,
                    returnScreen = state.returnScreen,
                    noticeUntilMs = nowMs + NOTICE_DISPLAY_MS,
                    lastActivityMs = nowMs,
                ),
                effects = listOf(SleepEffect.NOTICE_INTERRUPT),
            )
        }

        SleepEvent.NoticeExpired -> finishNotice(state, nowMs, autoSleep)

        SleepEvent.NoticeDismissed -> finishNotice(state, nowMs, autoSleep)

        // Every field except the time returns to its default; EXIT_SLEEP is sent only when the old
        // phase was not AWAKE.
        SleepEvent.SessionReset -> SleepTransition(
            state = SleepState(lastActivityMs = nowMs),
            effects = if (state.phase == SleepPhase.AWAKE) emptyList() else listOf(SleepEffect.EXIT_SLEEP),
        )
    }

    /**
     * Outside a notice this is a no-op, so stray expiry or dismiss events change nothing.
     */
    private fun finishNotice(
        state: SleepState,
        nowMs: Long,
        autoSleep: Boolean,
    ): SleepTransition {
        if (state.phase != SleepPhase.NOTICE_INTERRUPT) {
            return SleepTransition(state)
        }
        return if (autoSleep) {
            enterSleep(state, state.returnScreen, nowMs)
        } else {
            SleepTransition(
                state = SleepState(
                    phase = SleepPhase.AWAKE,
                    returnScreen = null,
                    lastActivityMs = nowMs,
                ),
                effects = listOf(SleepEffect.EXIT_SLEEP),
            )
        }
    }

    private fun enterSleep(
        state: SleepState,
        currentScreen: GlassesScreen?,
        nowMs: Long,
    ): SleepTransition {
        // From a notice, the screen saved before the notice wins over currentScreen.
        val returnScreen = when {
            state.phase == SleepPhase.NOTICE_INTERRUPT ->
                state.returnScreen
            else -> currentScreen
        }
        return SleepTransition(
            state = state.copy(
                phase = SleepPhase.ASLEEP,
                returnScreen = returnScreen,
                lastActivityMs = nowMs,
                noticeUntilMs = 0L,
            ),
            effects = listOf(SleepEffect.ENTER_SLEEP),
        )
    }
}

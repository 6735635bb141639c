package com.fenranix.cuso4__v1.glasses

sealed interface SleepEvent {
    /** User interaction counts as activity. */
    data object Activity : SleepEvent

    /** Periodic tick; may trigger auto-sleep or notice expiry. */
    data object Tick : SleepEvent

    /** Explicit sleep request. */
    data object Enter : SleepEvent

    /** Explicit wake request. */
    data object Wake : SleepEvent

    /**
     * Only counts as activity while awake; from sleep it starts a notice.
     */
    data object NoticeShown : SleepEvent

    data object NoticeExpired : SleepEvent

    data object NoticeDismissed : SleepEvent

    /**
     * Returns to defaults; EXIT_SLEEP is emitted only if not already awake.
     */
    data object SessionReset : SleepEvent
}

/*
 * A pure reducer that maps a session phase and an incoming event to the next phase plus an ordered
 * list of effects for the caller to run. reduce matches on the event first, then on the current
 * phase. Any pair it does not accept goes through invalid, which keeps the phase. Whether a
 * failure or close clears the token is left to GlassesTokenPolicy; its keepOnError or keepOnClose
 * answer is negated into the clearToken flag.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 当前 [state] 收到 [event] 时给出新相位与副作用。
 * 对合法转移更新相位并给出副作用；非法转移保持相位，只刷新状态。
 */
internal object GlassesPhaseMachine {
    /**
     * Example: SessionClosed in STARTED, with a reason that keepOnClose rejects, gives IDLE with
     * STOP_RENDERING, CANCEL_PHOTO, CLEAR_TOKEN, PUBLISH_STATUS.
     */
    fun reduce(state: GlassesPhase, event: GlassesEvent): GlassesTransition = when (event) {
        GlassesEvent.AuthSucceeded -> when (state) {
            GlassesPhase.IDLE -> GlassesTransition(GlassesPhase.STARTING, publish())
            else -> invalid(state)
        }
        is GlassesEvent.AuthFailed -> invalid(state)
        GlassesEvent.ConnectAccepted -> when (state) {
            // 幂等：重复 ACCEPTED 只刷新状态，不算非法。
            GlassesPhase.STARTING -> GlassesTransition(GlassesPhase.STARTING, publish())
            else -> invalid(state)
        }
        is GlassesEvent.ConnectFailed -> when (state) {
            // A connect failure before start drops back to IDLE, and the token is cleared only
            // when keepOnError returns false for the code.
            GlassesPhase.STARTING -> GlassesTransition(
                GlassesPhase.IDLE,
                stopAndPublish(clearToken = !GlassesTokenPolicy.keepOnError(event.code))
            )
            else -> invalid(state)
        }
        GlassesEvent.SessionStarted -> when (state) {
            GlassesPhase.STARTING -> GlassesTransition(GlassesPhase.STARTED, publish())
            else -> invalid(state)
        }
        // 暂停：迁移到 PAUSED，同时停止渲染并取消拍照。
        is GlassesEvent.SessionPaused -> when (state) {
            GlassesPhase.STARTED -> GlassesTransition(
                GlassesPhase.PAUSED,
                listOf(GlassesEffect.STOP_RENDERING, GlassesEffect.CANCEL_PHOTO, GlassesEffect.PUBLISH_STATUS)
            )
            GlassesPhase.PAUSED -> GlassesTransition(GlassesPhase.PAUSED, publish())  // 幂等：重复 PAUSED 只刷新一次状态
            else -> invalid(state)
        }
        // 恢复：只把相位拉回 STARTED。
        GlassesEvent.SessionResumed -> when (state) {
            GlassesPhase.PAUSED -> GlassesTransition(GlassesPhase.STARTED, publish())
            GlassesPhase.STARTED -> GlassesTransition(GlassesPhase.STARTED, publish())
            else -> invalid(state)
        }
        is GlassesEvent.SessionTerminating -> when (state) {
            // STARTING is accepted here, so a session can be torn down before SessionStarted
            // arrives.
            GlassesPhase.STARTED, GlassesPhase.PAUSED, GlassesPhase.STARTING -> GlassesTransition(
                GlassesPhase.TERMINATING,
                listOf(GlassesEffect.STOP_RENDERING, GlassesEffect.CANCEL_PHOTO, GlassesEffect.PUBLISH_STATUS)
            )
            GlassesPhase.TERMINATING -> GlassesTransition(GlassesPhase.TERMINATING, publish())
            else -> invalid(state)
        }
        // In TERMINATING this falls to invalid, which keeps TERMINATING and publishes, the same
        // result as a repeated SessionTerminating.
        GlassesEvent.DisconnectRequested -> when (state) {
            GlassesPhase.STARTED, GlassesPhase.PAUSED, GlassesPhase.STARTING -> GlassesTransition(
                GlassesPhase.TERMINATING,
                listOf(GlassesEffect.STOP_RENDERING, GlassesEffect.CANCEL_PHOTO, GlassesEffect.PUBLISH_STATUS)
            )
            else -> invalid(state)
        }
        is GlassesEvent.SessionClosed -> when (state) {
            // Every non-IDLE phase accepts a close, TERMINATING included.
            GlassesPhase.IDLE -> invalid(state)
            else -> GlassesTransition(
                GlassesPhase.IDLE,
                stopAndPublish(clearToken = !GlassesTokenPolicy.keepOnClose(event.reason))
            )
        }
        is GlassesEvent.Fail -> when (state) {
            // IDLE 下由 keepOnError 决定是否清 token。
            GlassesPhase.IDLE -> GlassesTransition(
                GlassesPhase.IDLE,
                if (GlassesTokenPolicy.keepOnError(event.code)) publish()
                else listOf(GlassesEffect.CLEAR_TOKEN, GlassesEffect.PUBLISH_STATUS)
            )
            else -> GlassesTransition(
                GlassesPhase.IDLE,
                stopAndPublish(clearToken = !GlassesTokenPolicy.keepOnError(event.code))
            )
        }
    }

    private fun publish(): List<GlassesEffect> = listOf(GlassesEffect.PUBLISH_STATUS)
    /**
     * The order is fixed: rendering and photo stop first, the token is cleared if asked, and
     * PUBLISH_STATUS always comes last.
     */
    private fun stopAndPublish(clearToken: Boolean): List<GlassesEffect> = buildList {
        add(GlassesEffect.STOP_RENDERING)
        add(GlassesEffect.CANCEL_PHOTO)
        if (clearToken) add(GlassesEffect.CLEAR_TOKEN)
        add(GlassesEffect.PUBLISH_STATUS)
    }
    /**
     * Rejected pairs keep the phase and still publish, so reduce never returns an empty effect
     * list.
     */
    private fun invalid(state: GlassesPhase): GlassesTransition =
        GlassesTransition(state, publish())
}

/*
 * Session lifecycle events as a sealed hierarchy: a when over GlassesEvent with no else must
 * handle all eleven cases. Object cases carry no data, and class cases carry the session library's
 * reason or error code.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.TerminatingReason

/**
 * 眼镜会话事件。
 */
sealed interface GlassesEvent {
    data object ConnectAccepted : GlassesEvent

    data object AuthSucceeded : GlassesEvent

    /** canceled=鉴权是否被取消。 */
    data class AuthFailed(val canceled: Boolean) : GlassesEvent

    data object SessionStarted : GlassesEvent

    data class SessionPaused(val reason: PausedReason) : GlassesEvent

    data object SessionResumed : GlassesEvent

    data class SessionTerminating(val reason: TerminatingReason) : GlassesEvent

    data class SessionClosed(val reason: CloseReason) : GlassesEvent

    /**
     * The code may be null; passed to GlassesErrorMapper.blockerFor, a null becomes Failed(null).
     */
    data class ConnectFailed(val code: SessionErrorCode?) : GlassesEvent

    data class Fail(val code: SessionErrorCode?) : GlassesEvent

    data object DisconnectRequested : GlassesEvent
}

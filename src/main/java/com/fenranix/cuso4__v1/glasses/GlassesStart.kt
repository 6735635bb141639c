/*
 * Outcomes of starting glasses: blocked, authorizing, connecting, or failed with a possibly null
 * session error code.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.SessionErrorCode

sealed interface GlassesStart {
    data class Blocked(val blocker: GlassesBlocker) : GlassesStart
    data object Authorizing : GlassesStart
    data object Connecting : GlassesStart
    data class Failed(val code: SessionErrorCode?) : GlassesStart
}

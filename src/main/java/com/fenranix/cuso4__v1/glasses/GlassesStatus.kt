package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode

/** SDK 会话状态映射后的眼镜状态。 */
data class GlassesStatus(
    val phase: GlassesPhase = GlassesPhase.IDLE,
    val blocker: GlassesBlocker? = null,
    val closeReason: CloseReason? = null,
    val sinceMs: Long = 0L,
    val deviceName: String? = null,
    val lastError: SessionErrorCode? = null,
    val pausedReason: PausedReason? = null,
    val devDetail: String? = null
)

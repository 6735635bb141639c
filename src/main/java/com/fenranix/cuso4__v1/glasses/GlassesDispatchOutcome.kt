/*
 * Ends one dispatch: either sent to a MAC, or rejected with a reason.
 */
package com.fenranix.cuso4__v1.glasses

/** 调度结束结果（回传主线程）。 */
sealed interface GlassesDispatchOutcome {
    data class Sent(val mac: String) : GlassesDispatchOutcome
    data class Rejected(val failure: GlassesDispatchFailure) : GlassesDispatchOutcome
}

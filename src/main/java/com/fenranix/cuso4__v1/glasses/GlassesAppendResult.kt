/*
 * Either an index and total on success, or a rejection reason.
 */
package com.fenranix.cuso4__v1.glasses

/** 追加单个 CU 的结果。 */
sealed interface GlassesAppendResult {
    data class Ok(val index: Int, val total: Int) : GlassesAppendResult
    data class Rejected(val reason: GlassesAppendReject) : GlassesAppendResult
}

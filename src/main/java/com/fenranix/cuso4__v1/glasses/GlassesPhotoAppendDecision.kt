/*
 * The result of an image append check: Append, or Reject with a reason.
 */
package com.fenranix.cuso4__v1.glasses

/** 图片追加判定：允许追加，或带原因拒绝。 */
sealed interface GlassesPhotoAppendDecision {
    data object Append : GlassesPhotoAppendDecision
    data class Reject(val reason: GlassesAppendReject) : GlassesPhotoAppendDecision
}

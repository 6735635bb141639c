/*
 * The result of a photo request check: Allow, or Deny with a reason.
 */
package com.fenranix.cuso4__v1.glasses

/** 拍照入口判定：允许，或带原因拒绝。 */
sealed interface GlassesPhotoDecision {
    data object Allow : GlassesPhotoDecision
    data class Deny(val reason: GlassesPhotoDeny) : GlassesPhotoDecision
}

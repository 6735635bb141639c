/*
 * Answers whether one more photo may join the queue, returning Append or the first matching Reject
 * reason; imported outranks blocked, and both outrank a full queue.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * Decides whether one more photo may be appended to the queue.
 */
object GlassesPhotoQueuePolicy {
    val FULL_POLICY: GlassesQueueFullPolicy = GlassesQueueFullPolicy.REJECT

    const val SINGLE_PHOTO_STAY_MS: Long = 1_000L

    fun decide(
        imported: Boolean,
        blocked: Boolean,
        queueSize: Int,
        capacity: Int,
    ): GlassesPhotoAppendDecision =
        when {
            imported -> GlassesPhotoAppendDecision.Reject(GlassesAppendReject.IMPORTED)
            blocked -> GlassesPhotoAppendDecision.Reject(GlassesAppendReject.OTHER_MATERIAL)
            // A zero or negative capacity rejects as FULL even when the queue is empty.
            capacity <= 0 -> GlassesPhotoAppendDecision.Reject(GlassesAppendReject.FULL)
            queueSize >= capacity -> GlassesPhotoAppendDecision.Reject(GlassesAppendReject.FULL)
            else -> GlassesPhotoAppendDecision.Append
        }
}

package com.fenranix.cuso4__v1.glasses

/**
 * Inputs for one capture attempt. queueSize and capacity also feed remainingSlots. capturing and
 * replaceQueue default to false.
 */
data class GlassesPhotoGate(
    val connected: Boolean,
    /** A single-mode generation is already running → SINGLE_GENERATING. */
    val singleGenerating: Boolean,
    val transferring: Boolean,
    /** The photo port is available for a capture. */
    val portAvailable: Boolean,
    val queueSize: Int,
    val capacity: Int,
    /** A non-photo material is present; blocks a capture unless [replaceQueue] is set. */
    val otherMaterial: Boolean,
    val capturing: Boolean = false,
    /**
     * The trigger replaces the current queue, so the policy admits it even when the queue is full
     * or another material is present.
     */
    val replaceQueue: Boolean = false,
)

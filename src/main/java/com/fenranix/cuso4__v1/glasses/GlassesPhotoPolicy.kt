/*
 * Turns a GlassesPhotoGate snapshot into Allow or one Deny reason, checking conditions in a fixed
 * order so the first failing one wins; remainingSlots reports free queue space from the same gate.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * Decides whether a glasses photo capture may start, and why not when it may not.
 */
object GlassesPhotoPolicy {
    fun decide(gate: GlassesPhotoGate): GlassesPhotoDecision =
        when {
            !gate.connected -> deny(GlassesPhotoDeny.NOT_CONNECTED)
            gate.singleGenerating -> deny(GlassesPhotoDeny.SINGLE_GENERATING)
            gate.transferring -> deny(GlassesPhotoDeny.TRANSFERRING)
            !gate.portAvailable -> deny(GlassesPhotoDeny.NO_QUEUE)
            // replaceQueue lifts only the other-material and full-queue checks; a zero or negative
            // capacity still denies.
            gate.otherMaterial && !gate.replaceQueue -> deny(GlassesPhotoDeny.OTHER_MATERIAL)
            gate.capacity <= 0 -> deny(GlassesPhotoDeny.NO_CAPACITY)
            gate.queueSize >= gate.capacity && !gate.replaceQueue -> deny(GlassesPhotoDeny.QUEUE_FULL)
            gate.capturing -> deny(GlassesPhotoDeny.BUSY)
            else -> GlassesPhotoDecision.Allow
        }

    /**
     * Never negative: capacity 3 with queueSize 5 gives 0.
     */
    fun remainingSlots(gate: GlassesPhotoGate): Int =
        if (gate.capacity <= 0) {
            0
        } else {
            (gate.capacity - gate.queueSize).coerceAtLeast(0)
        }

    private fun deny(reason: GlassesPhotoDeny): GlassesPhotoDecision = GlassesPhotoDecision.Deny(reason)
}

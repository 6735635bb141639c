/*
 * Contract for a photo queue: it reports size, capacity and blocking material, and appends a file,
 * sending the outcome to a callback.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

interface GlassesQueuePort {
    fun queueSize(): Int
    fun capacity(): Int
    fun hasBlockingMaterial(): Boolean
    fun appendPhoto(
        file: File,
        delayMs: Long = DEFAULT_PHOTO_DELAY_MS,
        clearQueue: Boolean = false,
        onResult: (GlassesAppendResult) -> Unit,
    )
    /**
     * Returns false unless an implementation overrides it.
     */
    fun generate(): Boolean = false

    companion object {
        const val DEFAULT_PHOTO_DELAY_MS = 1_000L
    }
}

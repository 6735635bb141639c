/*
 * Maps each capture mode to its lane: SINGLE to the single slot, MULTI to the queue.
 */
@file:JvmName("GlassesPhotoQueuePolicyKt")

package com.fenranix.cuso4__v1.glasses

fun GlassesCaptureMode.photoLane(): GlassesPhotoLane =
    when (this) {
        GlassesCaptureMode.SINGLE -> GlassesPhotoLane.SINGLE_SLOT
        GlassesCaptureMode.MULTI -> GlassesPhotoLane.MULTI_QUEUE
    }

package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.SessionErrorCode

/**
 * Why a photo capture attempt produced no image.
 */
sealed interface GlassesPhotoFailure {
    /** The capture could not be started. */
    data object NotArmed : GlassesPhotoFailure

    /** A capture is already in flight, so this one was dropped. */
    data object Busy : GlassesPhotoFailure

    /** The SDK reported an error; [code] may be absent. */
    data class Sdk(val code: SessionErrorCode?) : GlassesPhotoFailure

    /** No image arrived in time. */
    data object Timeout : GlassesPhotoFailure

    /** The received bytes did not decode as an image. */
    data object Decode : GlassesPhotoFailure

    /** Storing the received image failed. */
    data class Io(val cause: Throwable) : GlassesPhotoFailure
}

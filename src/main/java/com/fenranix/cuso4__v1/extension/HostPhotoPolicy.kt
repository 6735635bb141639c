package com.fenranix.cuso4__v1.extension

import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.PhotoResultCode

/**
 * Host-side guard for inbound photo handoffs: validates size, MIME type and dimensions.
 */
object HostPhotoPolicy {
    val allowedMime = setOf("image/jpeg", "image/jpg", "image/png", "image/webp")

    /** Returns null when accepted, else a normalized rejection reason. */
    fun validate(sizeBytes: Long, mime: String?, width: Int, height: Int): PhotoResultCode? {
        // Bounds are inclusive: 4194304 bytes (4 MiB) passes, while zero or negative sizes are
        // rejected.
        if (sizeBytes <= 0L || sizeBytes > Contract.MAX_PHOTO_BYTES) return PhotoResultCode.PHOTO_INVALID
        // A null or blank MIME type passes. Otherwise the match ignores case.
        if (!mime.isNullOrBlank() && mime.lowercase() !in allowedMime) return PhotoResultCode.PHOTO_INVALID
        // Only an upper bound is checked here, so zero or negative dimensions pass.
        if (width > Contract.MAX_PHOTO_DIMENSION || height > Contract.MAX_PHOTO_DIMENSION) return PhotoResultCode.PHOTO_INVALID
        return null
    }
}

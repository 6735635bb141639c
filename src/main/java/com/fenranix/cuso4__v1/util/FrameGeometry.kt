package com.fenranix.cuso4__v1.util

import kotlin.math.max
import kotlin.math.min

/**
 * Pure frame geometry, free of Android types.
 */
object FrameGeometry {

    /**
     * Center-crop square as `{x, y, side}` in source pixels; all zeros for
     * non-positive dimensions.
     */
    fun centerCropRect(width: Int, height: Int): IntArray =
        if (width <= 0 || height <= 0) intArrayOf(0, 0, 0) else {
            val side = min(width, height)
            // For example, 1920x1080 gives side 1080 at x 420, y 0.
            intArrayOf((width - side) / 2, (height - side) / 2, side)
        }

    /**
     * Size to request so the short edge equals `target` and the long edge is
     * scaled by the same factor (rounded, never below `target`), keeping the
     * source orientation.
     */
    fun scaledRequestFor(width: Int, height: Int, target: Int): IntArray {
        if (width <= 0 || height <= 0 || target <= 0) return intArrayOf(0, 0)
        val short = min(width, height)
        val long = max(width, height)
        // Rounds half up, using Long against overflow. For example, 1920x1080 with target 720
        // gives (1382400 + 540) / 1080 = 1280.
        val scaledLong =
            (((long.toLong() * target) + (short / 2)) / short)
                .toInt()
                .coerceAtLeast(target)
        return if (width <= height) intArrayOf(target, scaledLong)
        else intArrayOf(scaledLong, target)
    }

    /**
     * Display dimensions for a frame with the given rotation metadata:
     * 90°/270° swap width and height, other rotations keep them.
     */
    fun displayDims(width: Int, height: Int, metaRotationDeg: Int): IntArray {
        // Normalizes negative angles too; for example, -90 becomes 270.
        val r = ((metaRotationDeg % 360) + 360) % 360
        return if (r == 90 || r == 270) intArrayOf(height, width)
        else intArrayOf(width, height)
    }

    /**
     * Rotation to physically apply to a decoded frame. Only a 90°/270°
     * rotation on a landscape-decoded frame (width > height) is applied;
     * everything else returns 0.
     */
    fun rotationToApply(metaRotationDeg: Int, decodedWidth: Int, decodedHeight: Int): Int {
        val r = ((metaRotationDeg % 360) + 360) % 360
        val rotated = r == 90 || r == 270
        // For example, 90° on 1920x1080 returns 90, and on 1080x1920 returns 0.
        return if (rotated && decodedWidth > decodedHeight) r else 0
    }
}

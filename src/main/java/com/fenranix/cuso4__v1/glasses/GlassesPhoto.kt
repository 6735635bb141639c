/*
 * Holds one captured photo's file, byte count, dimensions, elapsed time and digest.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

data class GlassesPhoto(
    val file: File,
    val bytes: Int,
    val width: Int,
    val height: Int,
    val elapsedMs: Long,
    val sha256: String
)

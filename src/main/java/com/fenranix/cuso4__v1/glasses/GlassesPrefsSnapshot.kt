/*
 * Immutable preferences holder that defaults to SINGLE capture mode with autoGen true.
 */
package com.fenranix.cuso4__v1.glasses

data class GlassesPrefsSnapshot(
    val mode: GlassesCaptureMode = GlassesCaptureMode.SINGLE,
    val autoGen: Boolean = true,
)

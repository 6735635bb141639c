/*
 * Decides when a text needs a deferred byte-floor measurement and which floor value to use.
 */
package com.fenranix.cuso4__v1.util

/** 文字实测档位的 LRU 容量。 */
internal object TextProbePolicy {
    const val CACHE_CAPACITY: Int = 8

    /**
     * 文字实测策略：只有 V3 且 SCROLL/TYPING 才 defer。
     * 命中缓存或正在生成时都不再启动实测。
     */
    fun needsDeferredProbe(
        format: TextFormat,
        mode: TextTimeline.Mode,
        typing: Boolean,
        cachedFloorBytes: Int?,
        generating: Boolean,
    ): Boolean {
        if (format != TextFormat.V3_COMPRESSED) return false
        if (cachedFloorBytes != null) return false
        if (generating) return false
        return mode == TextTimeline.Mode.SCROLL || typing
    }

    /**
     * A cached floor wins. measure() runs only when nothing is cached and probe is true, otherwise
     * the fallback is returned, so resolveFloor(null, false, measure = m) gives 5400.
     */
    fun resolveFloor(
        cachedFloorBytes: Int?,
        probe: Boolean,
        fallbackBytes: Int = 5400,
        measure: () -> Int,
    ): Int = cachedFloorBytes ?: if (probe) measure() else fallbackBytes
}

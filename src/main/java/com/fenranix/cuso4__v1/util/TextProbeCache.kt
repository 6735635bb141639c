/*
 * LRU store of measured byte floors per key. Every method is synchronized on the instance.
 */
package com.fenranix.cuso4__v1.util

/**
 * 文本素材实测预算的 LRU 缓存；容量默认 8。
 */
internal class TextProbeCache(
    private val capacity: Int = TextProbePolicy.CACHE_CAPACITY,
) {
    /**
     * Access order (true) lets get() refresh recency, and after each insert the eldest entry is
     * dropped once size exceeds capacity.
     */
    private val map = object : LinkedHashMap<String, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean =
            size > capacity
    }

    @Synchronized fun get(key: String): Int? = map[key]

    @Synchronized fun put(key: String, floorBytes: Int) {
        // Zero or negative floors are not stored, so get() keeps returning null for that key.
        if (floorBytes > 0) map[key] = floorBytes
    }

    @Synchronized fun clear() = map.clear()

    @Synchronized fun size(): Int = map.size

    companion object {
        val shared = TextProbeCache()
    }
}

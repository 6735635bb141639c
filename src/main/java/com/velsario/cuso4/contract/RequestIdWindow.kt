/*
 * Remembers the most recent request ids, up to capacity, so duplicates can be rejected.
 * acceptIfNew checks and records an id in one locked step.
 */
package com.velsario.cuso4.contract

class RequestIdWindow(private val capacity: Int = 64) {
    init {
        require(capacity > 0) { "capacity must be > 0" }
    }

    /**
     * Insertion order plus removeEldestEntry drops the oldest id once the size exceeds capacity.
     * With capacity 2, accepting 1, 2 and 3 forgets 1, so 1 is accepted again.
     */
    private val seen = object : LinkedHashMap<Int, Boolean>(capacity, 0.75f, /*accessOrder=*/false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Boolean>?): Boolean {
            return size > capacity
        }
    }

    @Synchronized
    fun acceptIfNew(requestId: Int): Boolean {
        if (seen.containsKey(requestId)) return false
        seen[requestId] = true
        return true
    }

    @Synchronized
    fun contains(requestId: Int): Boolean = seen.containsKey(requestId)

    @get:Synchronized
    val size: Int
        get() = seen.size

    @Synchronized
    fun clear() {
        seen.clear()
    }

    @Synchronized
    fun snapshot(): List<Int> = seen.keys.toList()
}

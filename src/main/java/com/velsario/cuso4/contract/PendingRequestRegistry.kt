/*
 * Tracks in-flight request ids against absolute deadlines, holding at most maxPending entries,
 * with every access under the instance lock. A caller registers an id with begin, removes it with
 * complete when the reply arrives, and calls expire to collect ids whose deadline has passed.
 * Insertion order is kept, so snapshot and expire list ids oldest first.
 */
package com.velsario.cuso4.contract

class PendingRequestRegistry(
    private val maxPending: Int = 64,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    init {
        require(maxPending > 0) { "maxPending must be > 0" }
    }

    data class Pending(val requestId: Int, val deadlineMs: Long)

    private val pending = LinkedHashMap<Int, Pending>()

    @Synchronized
    fun begin(requestId: Int, timeoutMs: Long, nowMs: Long = clock()): Boolean {
        /**
         * Rejects non-positive ids or timeouts, ids already pending, and a full registry. For
         * example, begin(7, 500, 1000) stores deadline 1500.
         */
        if (requestId <= 0 || timeoutMs <= 0) return false
        if (pending.containsKey(requestId)) return false
        if (pending.size >= maxPending) return false
        pending[requestId] = Pending(requestId, nowMs + timeoutMs)
        return true
    }

    @Synchronized
    fun complete(requestId: Int): Boolean = pending.remove(requestId) != null

    @Synchronized
    fun expire(nowMs: Long = clock()): List<Int> {
        if (pending.isEmpty()) return emptyList()
        val expired = ArrayList<Int>()
        val it = pending.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // The deadline is inclusive: with deadline 1500, expire(1500) already removes the id.
            if (nowMs >= e.value.deadlineMs) {
                expired += e.key
                it.remove()
            }
        }
        return expired
    }

    @get:Synchronized
    val pendingCount: Int
        get() = pending.size

    @Synchronized
    fun deadlineOf(requestId: Int): Long? = pending[requestId]?.deadlineMs

    @Synchronized
    fun isPending(requestId: Int): Boolean = pending.containsKey(requestId)

    @Synchronized
    fun clear() {
        pending.clear()
    }

    @Synchronized
    fun snapshot(): List<Pending> = pending.values.toList()
}

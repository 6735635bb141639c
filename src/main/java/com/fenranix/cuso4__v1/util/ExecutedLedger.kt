package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ReqLedger

/**
 * Remembers the ids of commands that were already executed, so a duplicate
 * can be recognized. The ids are loaded from [store] and written back through
 * [persist]; at most [CAPACITY] of the most recent ids are kept.
 */
class ExecutedLedger(
    private val store: () -> String? = { null },
    private val persist: (String) -> Unit = {},
) {
    // The store is read once, at construction.
    private val ids: MutableList<Long> = ReqLedger.decodeExecutedIds(store()).toMutableList()

    fun contains(cmdId: Long): Boolean = cmdId in ids

    /** Records [cmdId] as the most recent entry, evicts the oldest beyond capacity and persists. */
    fun remember(cmdId: Long) {
        // Remove then add moves a repeated id to the newest slot without duplicating it.
        ids.remove(cmdId)
        ids.add(cmdId)
        // Index 0 is always the oldest id.
        while (ids.size > CAPACITY) ids.removeAt(0)
        persist(ReqLedger.encodeExecutedIds(ids))
    }

    companion object {
        const val CAPACITY = 200
    }
}

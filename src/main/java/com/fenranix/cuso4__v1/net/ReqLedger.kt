package com.fenranix.cuso4__v1.net

/**
 * Pure codecs for the request ledger: the bounded set of handled request-ids, the uncapped
 * executed set, and the acted map (reqId→result). Pure Kotlin, no android.*.
 */
object ReqLedger {

    /** Bounded window of handled request-ids retained. */
    const val MAX_SEEN = 256

    /**
     * Parses the persisted comma-separated request-id list. Null/blank →
     * empty. Tolerates whitespace and malformed tokens (skipped) — see [decodeCommaIds].
     */
    fun decodeIds(raw: String?): List<Long> = decodeCommaIds(raw)

    /** Encodes [ids] newest-last, capped at [MAX_SEEN], comma-joined. */
    fun encodeIds(ids: Collection<Long>): String = encodeCommaIds(ids, MAX_SEEN)

    /**
     * Merges [incoming] request-ids onto [existing], preserving first-seen order, dedup, and
     * positivity, keeping the last [MAX_SEEN] entries.
     */
    fun mergeIds(existing: Collection<Long>, incoming: Collection<Long>): List<Long> {
        val merged = LinkedHashSet<Long>()
        for (id in existing) {
            if (id > 0L) merged += id
        }
        for (id in incoming) {
            if (id > 0L) merged += id
        }
        // Dedup keeps each id at its first position, so an id seen again does not move to the end.
        // With existing [1,2] and incoming [1,3] the result is [1,2,3], and 1 is still the first
        // evicted once over MAX_SEEN.
        return merged.toList().takeLast(MAX_SEEN)
    }

    /**
     * Parses the executed request-id set. Unlike [decodeIds]' counterpart encoder, the executed
     * set is stored uncapped. Dedups preserving first-seen order; ids are positive.
     */
    fun decodeExecutedIds(raw: String?): List<Long> = decodeCommaIds(raw)

    /** Encodes the executed set: UNCAPPED. */
    fun encodeExecutedIds(ids: Collection<Long>): String = encodeCommaIds(ids, Int.MAX_VALUE)

    /** Shared comma-separated id codec (tolerant: whitespace trimmed, malformed skipped). */
    private fun decodeCommaIds(raw: String?): List<Long> {
        if (raw.isNullOrBlank()) return emptyList()
        // For example, " 5, x,5,-2,7" decodes to [5, 7].
        return raw.split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .toCollection(LinkedHashSet())
            .toList()
    }

    /**
     * Shared comma-separated id codec: positive, deduped (first-seen order preserved), capped at
     * the LAST [limit] entries. [encodeIds] passes [MAX_SEEN]; [encodeExecutedIds] passes
     * [Int.MAX_VALUE] so the executed set is never truncated.
     */
    private fun encodeCommaIds(ids: Collection<Long>, limit: Int): String =
        ids.asSequence().filter { it > 0L }.toCollection(LinkedHashSet()).toList().takeLast(limit)
            .joinToString(",")

    /** Acted result: the request was rejected. */
    const val ACTED_REJECTED = 0
    /** Acted result: the request was executed. */
    const val ACTED_DONE = 1

    /**
     * Parses the acted map (reqId→result, `id:result` tokens). Per-entry tolerant: blank →
     * empty; malformed tokens skipped; negative ids and results other than
     * [ACTED_REJECTED]/[ACTED_DONE] are dropped; duplicate ids keep the last value. Never throws.
     */
    fun decodeActed(raw: String?): Map<Long, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<Long, Int>()
        for (token in raw.split(',')) {
            val parts = token.split(':')
            // Tokens like "7" or "7:1:0" are skipped rather than partly read.
            if (parts.size != 2) continue
            val id = parts[0].trim().toLongOrNull() ?: continue
            val result = parts[1].trim().toIntOrNull() ?: continue
            // Id 0 is kept here, whereas the id lists drop anything not above 0.
            if (id < 0L || (result != ACTED_REJECTED && result != ACTED_DONE)) continue
            out[id] = result
        }
        return out
    }

    /**
     * Encodes the acted map: non-negative ids and valid results only, emitted in ascending id
     * order and capped at [MAX_SEEN] by dropping the lowest ids.
     */
    fun encodeActed(map: Map<Long, Int>): String {
        // Sorting by id means the cap drops the lowest ids, not the earliest inserted. For
        // example, 300 valid entries keep the 256 highest ids.
        val valid = map.entries
            .filter { it.key >= 0L && (it.value == ACTED_REJECTED || it.value == ACTED_DONE) }
            .sortedBy { it.key }
            .takeLast(MAX_SEEN)
        return valid.joinToString(",") { (id, result) -> "$id:$result" }
    }

    /** Merges [updates] onto [existing] (later wins per id). */
    fun mergeActed(existing: Map<Long, Int>, updates: Map<Long, Int>): Map<Long, Int> {
        // This builds a fresh copy, so existing is never changed. An updated id keeps its original
        // position.
        val merged = LinkedHashMap<Long, Int>(existing)
        merged.putAll(updates)
        return merged
    }

    /** Ids in [all] not in [seen], preserving [all]'s order. */
    fun freshIds(all: Collection<Long>, seen: Collection<Long>): List<Long> {
        // A hash set gives constant-time membership checks while filtering all.
        val seenSet = seen.toHashSet()
        return all.filter { it !in seenSet }
    }
}

package com.fenranix.cuso4__v1.net

/**
 * Client-side logic for per-group access control. Operates on the allow string
 * stored on a group: a comma-separated list of `"<sender_sn>:<mask>"`.
 * An empty or missing string allows everything.
 */
object GroupAllow {

    /** Default global file size cap (32 MiB). */
    const val CU_MAX_BYTES: Long = 33_554_432L

    enum class Verdict {
        /** The allow string is empty, or the device's mask has this kind's bit set. */
        ALLOW,

        /** The allow string has no numeric entry for this device. */
        NOT_IN_GROUP,

        /** The device's mask has this kind's bit cleared. */
        MASK_DENIED
    }

    sealed class CuSize {
        object Ok : CuSize()

        /** Exceeds the smallest per-device cap. */
        data class OverDeviceCap(val capBytes: Long) : CuSize()

        /** Exceeds the global cap. */
        data class OverGlobalCap(val capBytes: Long) : CuSize()
    }

    /** Encode the member list into the compact allow string
     *  (`"<sender_sn>:<mask>,..."`). Only `mine` members are encoded. */
    fun encode(members: List<GroupApi.Member>): String =
        members.filter { it.mine }.joinToString(",") { "${it.sn}:${it.allowMask}" }

    /** Parse the numeric mask for [sn], or null when [raw] is empty, has no entry
     *  for [sn], or the entry is non-numeric. */
    fun maskOf(raw: String?, sn: Long): Int? {
        if (raw.isNullOrBlank()) return null
        for (part in raw.split(',')) {
            val kv = part.split(':')
            // Entries like "5" or "5:1:2" are skipped.
            if (kv.size != 2) continue
            // Only the first entry for sn counts. Later duplicates are ignored.
            if (kv[0].trim().toLongOrNull() != sn) continue
            // A non-numeric mask on the first match returns null without trying later entries.
            return kv[1].trim().toIntOrNull()
        }
        return null
    }

    /**
     * Sender-side gate: would the group allow this device to send kind [kind]?
     * Returns ALLOW when [raw] is empty or the mask has the kind bit on,
     * NOT_IN_GROUP when there is no numeric mask for [sn], otherwise MASK_DENIED.
     */
    fun decide(raw: String?, sn: Long, kind: Int): Verdict {
        // This must come before maskOf, which returns null for a blank string and would turn
        // "allow all" into NOT_IN_GROUP.
        if (raw.isNullOrBlank()) return Verdict.ALLOW
        val mask = maskOf(raw, sn) ?: return Verdict.NOT_IN_GROUP
        // A mask of 0 denies every kind.
        return if (mask and GroupApi.Permission.bitOf(kind) != 0) Verdict.ALLOW
        else Verdict.MASK_DENIED
    }

    /** Checks [fileBytes] against [globalCapBytes] and then against the smallest
     *  of [deviceCaps]. A non-positive size is always Ok. */
    fun cuSizeCheck(
        fileBytes: Long,
        deviceCaps: List<Long?>,
        globalCapBytes: Long = CU_MAX_BYTES
    ): CuSize {
        if (fileBytes <= 0) return CuSize.Ok
        // The global cap is checked first, so a file over both caps reports OverGlobalCap.
        if (fileBytes > globalCapBytes) return CuSize.OverGlobalCap(globalCapBytes)
        val smallest = deviceCaps.filterNotNull().minOrNull()
        // A file exactly at a cap passes. For example, caps [10_000_000, 4_000_000] with a
        // 5_000_000-byte file give OverDeviceCap(4_000_000). With no device caps, only the global
        // cap applies.
        if (smallest != null && fileBytes > smallest) return CuSize.OverDeviceCap(smallest)
        return CuSize.Ok
    }
}

/*
 * Picks the encoding modes that can fit a frame sequence into the user area. budgetOf works out
 * the byte cap and the raw sizes from the frame count. ladderOf orders the candidate modes from
 * that budget, and planRepresentation bundles the ladder, the budget and the cap-to-4:2:0 ratio;
 * modeName gives display labels.
 */
package com.fenranix.cuso4__v1.util

object CuRepresentation {

    const val MODE_RAW_565 = 0
    const val MODE_DELTA = 1
    const val MODE_RAW_420 = 2
    const val MODE_COMPRESSED = 3

    private const val FRAME_HEADER_BYTES = 10L

    class Budget(val cap: Long, val raw565: Long, val raw420: Long)

    class RepPlan(
        val ladder: List<Int>,
        val cap: Long,
        val raw565: Long,
        val raw420: Long,
        val ratio: Double
    ) {
        /**
         * The first ladder entry is MODE_RAW_565 for every plan that planRepresentation builds.
         */
        val mode: Int get() = ladder.first()
        /**
         * Non-null only when the full raw 565 size fits within the cap.
         */
        val guaranteedMode: Int? get() = if (raw565 <= cap) MODE_RAW_565 else null
    }

    /**
     * Removes 16 bytes and 1% (integer division) from userBytes, e.g. 1,000,000 − 16 − 10,000 =
     * 989,984.
     */
    fun capBase(userBytes: Long): Long = userBytes - 16L - userBytes / 100

    fun budgetOf(frameCount: Int, userBytes: Long): Budget {
        // Each frame's 10-byte header is taken off the cap, so 3 frames with 1,000,000 user bytes
        // leave 989,954.
        val cap = capBase(userBytes) - FRAME_HEADER_BYTES * frameCount
        // 每帧字节数(含帧头)
        val raw565 = 115210L * frameCount
        val raw420 = 86410L * frameCount
        return Budget(cap, raw565, raw420)
    }

    fun ladderOf(
        frameCount: Int,
        userBytes: Long,
        allowCompress: Boolean = false
    ): List<Int> {
        // A non-positive frame count gives an empty ladder, which makes planRepresentation return
        // null.
        if (frameCount <= 0) return emptyList()
        val budget = budgetOf(frameCount, userBytes)
        val ladder = ArrayList<Int>(4)
        ladder.add(MODE_RAW_565)
        ladder.add(MODE_DELTA)
        // 4:2:0 is listed only when its whole raw size fits the cap, while 565 raw and delta are
        // always listed.
        if (budget.raw420 <= budget.cap) {
            ladder.add(MODE_RAW_420)
        }
        if (allowCompress) {
            ladder.add(MODE_COMPRESSED)
        }
        return ladder
    }

    fun planRepresentation(
        frameCount: Int,
        userBytes: Long,
        allowCompress: Boolean = false
    ): RepPlan? {
        val ladder = ladderOf(frameCount, userBytes, allowCompress)
        if (ladder.isEmpty()) return null
        val budget = budgetOf(frameCount, userBytes)
        // A ratio below 1 means raw 4:2:0 exceeds the cap.
        val ratio = budget.cap.toDouble() / budget.raw420.toDouble()
        return RepPlan(ladder, budget.cap, budget.raw565, budget.raw420, ratio)
    }

    fun modeName(mode: Int): String = when (mode) {
        MODE_RAW_565 -> "565 原样"
        MODE_DELTA -> "565 增量"
        MODE_RAW_420 -> "4:2:0 原样"
        MODE_COMPRESSED -> "压缩档"
        else -> "未知档($mode)"
    }
}

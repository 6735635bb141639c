/*
 * Works out per-tier capacity limits from a per-frame byte size, using a sampled value when one
 * exists and the conservative constant otherwise. A Probe holds one sample and lazily builds a
 * Criterion for each GenTier through the shared criterion function. That function adds a margin to
 * the size, then asks TextTimeline for the frame and byte budget. trimEndMsForFrames turns a frame
 * budget into a trim end time by replaying source delays through FramePacer at 100 slots.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 容量估算：按每帧字节数（实测值，或无测量时的保守常量）求各档位判据。
 *
 * - [Probe]：一次采样结果，经 [Probe.criterion] 取某档位判据。
 * - [Criterion]：单档位判据（每帧字节经 [TextTimeline.frameBudget] 得出帧数/字节上限）。
 */
object VideoCapacity {
    /** 旧 3s 采样窗（已废弃）。 */
    @Deprecated("V5.0.1: 导入实测已改为头段+中段各半 GOP（见 sampleCompressedGopBytes）")
    const val MEASURE_WINDOW_MS = 3_000L

    /** 无测量时的保守常量（25KB/帧）。 */
    const val CONSERVATIVE_PER_FRAME_BYTES = 25_600

    /** 后台自动调整帧容的满载目标百分比（整数百分比 0–100，非 0–1）。 */
    const val AUTO_ADJUST_HEADROOM_PERCENT = 85

    /**
     * 自动调整帧容：capSlots × [AUTO_ADJUST_HEADROOM_PERCENT]%，至少为 1，不超过 Int 上限。
     */
    fun autoAdjustFrameCap(capSlots: Int): Int =
        (capSlots.toLong() * AUTO_ADJUST_HEADROOM_PERCENT / 100L)
            .coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * 单档位判据。
     */
    class Criterion(
        val tier: BLEConstants.GenTier,
        val perFrameBytes: Int,
        val measured: Boolean,
        /** [TextTimeline.frameBudget] 算出的最大帧数。 */
        val maxFrames: Int,
        /** 合成总时长上限 ms = maxFrames×50。 */
        val maxPlaybackMs: Long,
        val capBytes: Long,
        val limit: TextTimeline.Limit,
    ) {
        /** 时长上限的整秒数。 */
        val maxSeconds: Int get() = (maxPlaybackMs / 1000L).toInt()

        // Formats the margin-inclusive size stored here, not the raw sample.
        val perFrameKbText: String get() = TextTimeline.perFrameKbText(perFrameBytes)

        /** N 帧的字节数（frames ≤ 0 时为 0）。 */
        fun bytesFor(frames: Int): Long = if (frames <= 0) 0L else frames.toLong() * perFrameBytes
    }

    /**
     * 一次采样结果；perFrameBytes ≤ 0 视为未测量，判据改用 [CONSERVATIVE_PER_FRAME_BYTES]。
     */
    data class Probe(
        val perFrameBytes: Int,
        val frames: Int,
        val bytes: Long,
        val elapsedMs: Long,
        val windowMs: Long,
    ) {
        /**
         * Probes built by failed carry 0, so they always count as unmeasured.
         */
        val measured: Boolean get() = perFrameBytes > 0

        /** 实测每帧耗时 ms（至少 1）；未测量或无帧时为 0。 */
        val msPerFrame: Long
            get() = if (measured && frames > 0) (elapsedMs / frames).coerceAtLeast(1L) else 0L

        /** 各档位判据，按 tier.code 索引。 */
        val criteria: Map<Int, Criterion> by lazy {
            // Null makes criterion fall back to CONSERVATIVE_PER_FRAME_BYTES.
            val u = if (measured) perFrameBytes else null
            BLEConstants.GenTier.entries.associateBy { it.code }.mapValues { (_, t) -> VideoCapacity.criterion(t, u) }
        }

        /**
         * If the tier's code is missing from the map, this recomputes from the same input.
         */
        fun criterion(tier: BLEConstants.GenTier): Criterion =
            criteria[tier.code] ?: VideoCapacity.criterion(tier, if (measured) perFrameBytes else null)

        companion object {
            // Keeps the sample counters but forces perFrameBytes to 0, so every criterion uses the
            // conservative constant.
            fun failed(frames: Int, bytes: Long, elapsedMs: Long, windowMs: Long): Probe =
                Probe(perFrameBytes = 0, frames = frames, bytes = bytes, elapsedMs = elapsedMs, windowMs = windowMs)
        }
    }

    fun criterion(tier: BLEConstants.GenTier, measuredFloorBytes: Int?): Criterion {
        // Zero or negative samples are treated the same as no sample.
        val measured = measuredFloorBytes != null && measuredFloorBytes > 0
        val rawElem = if (measured) measuredFloorBytes!! else CONSERVATIVE_PER_FRAME_BYTES
        // The margin is added to both measured and conservative sizes, and the margin-inclusive
        // value is what Criterion stores.
        val elemWithMargin = TextTimeline.floorWithMargin(rawElem)
        val b = TextTimeline.frameBudget(tier, elemWithMargin, compressed = true)
        // Assumes 50 ms per frame, so 200 frames gives 10,000 ms.
        return Criterion(tier, elemWithMargin, measured, b.maxFrames, b.maxFrames * 50L, b.capBytes, b.limit)
    }

    /**
     * 按帧预算求截断终点 ms：原帧时长（≤0 按 1ms）以 100fps 槽位重放，
     * 返回槽位数不超过 [maxFrames] 的最长前缀的结束时刻（至少含第一帧）；
     * 输入为空、[maxFrames] ≤ 0 或无槽位时返回 null。
     */
    fun trimEndMsForFrames(srcDelaysMs: List<Long>, trimStartMs: Long, maxFrames: Int): Long? {
        if (srcDelaysMs.isEmpty() || maxFrames <= 0) return null
        // Clamping to 1 ms means every source frame adds time to the sums below.
        val delays = srcDelaysMs.map { if (it <= 0L) 1L else it }
        val slots = FramePacer.plan(delays, 100).slots
        if (slots.isEmpty()) return null
        // The whole clip fits, so the end is the start plus the full duration.
        if (slots.size <= maxFrames) return trimStartMs + delays.sum()
        // 回退到最长 k 使前 k 帧的槽位数仍 ≤ maxFrames。
        var k = slots[maxFrames].srcIndex
        // slots[maxFrames] is the first slot over budget, and its source frame index is an upper
        // bound for k. k shrinks until the re-planned prefix fits. If k reaches 0, the sum is 0,
        // and the result falls back to the end of the first frame.
        while (k > 0 && FramePacer.plan(delays.take(k), 100).slots.size > maxFrames) k--
        return delays.take(k).sum().takeIf { it > 0L }?.let { trimStartMs + it } ?: (trimStartMs + delays[0])
    }
}

/*
 * Pure rules that turn a clip's duration and video sample timestamps into a trim window, the
 * frames inside it and per-frame delays in milliseconds, with no shared state. A caller builds a
 * Trim with trimOf or clampTrim. It passes the source PTS list through samplesIn to keep the
 * in-window frames, then through frameDelays to time them, and the last frame runs to the trim
 * end. uniformDelays gives fixed-step delays for a trim without relying on timestamps. fpsX1000Of
 * estimates the source frame rate from the container value or the PTS spacing.
 */
package com.fenranix.cuso4__v1.util

import kotlin.ranges.coerceIn

/**
 * VideoTiming 短视频 → 帧时序纯规则算子。
 * 纯输入→纯输出、无 IO / Context / MediaCodec。
 */
object VideoTiming {

    /** 裁剪区间（毫秒，相对片段零点）。 */
    data class Trim(val startMs: Long, val endMs: Long)

    /** 槽位上限 + 取值原因。 */
    data class SlotCap(
        val slots: Int,
        val reason: SlotCapReason,
        /** 每帧字节数；默认 0。 */
        val perFrameBytes: Int = 0,
        /** 每帧字节数是否为实测值。 */
        val bytesMeasured: Boolean = true,
    )

    enum class SlotCapReason { CAPACITY, TIME, BYTES }

    /** 最小裁剪窗口（毫秒）。 */
    const val MIN_TRIM_WINDOW_MS: Long = 100L

    /** 最小帧时长（毫秒）：帧时长下限。 */
    const val MIN_FRAME_MS: Long = 1L

    /** 默认帧时长（毫秒）：[uniformDelays] 的默认步长，即 10fps。 */
    const val DEFAULT_FRAME_DELAY_MS: Long = 100L

    /** fps×1000 下限：1fps。低于此视为容器异常，回退 PTS 推算。 */
    const val MIN_FPS_X1000: Int = 1_000

    /** fps×1000 上限：240fps。高于此视为容器异常，回退 PTS 推算。 */
    const val MAX_FPS_X1000: Int = 240_000

    /** 把 start/end 下夹到 [0, durationMs]、保最小窗口、start<end。 */
    fun clampTrim(startMs: Long, endMs: Long, durationMs: Long): Trim {
        // A zero or negative duration yields an empty trim, for which samplesIn and uniformDelays
        // return empty arrays.
        if (durationMs <= 0L) return Trim(0L, 0L)
        // A clip no longer than the minimum window is kept whole, so the window may be shorter
        // than 100 ms here.
        if (durationMs <= MIN_TRIM_WINDOW_MS) return Trim(0L, durationMs)
        // Start is capped so a full minimum window still fits; with duration 1000 and start 950, s
        // becomes 900.
        val s = startMs.coerceIn(0L, durationMs - MIN_TRIM_WINDOW_MS)
        // End is pushed at least one minimum window past start; with s 900 and end 920, e becomes
        // 1000.
        val e = endMs.coerceIn(s + MIN_TRIM_WINDOW_MS, durationMs)
        return Trim(s, e)
    }

    /**
     * An end of zero or below means the clip's full length.
     */
    fun trimOf(startMs: Long, endMs: Long, durationMs: Long): Trim =
        clampTrim(startMs, if (endMs <= 0) durationMs else endMs, durationMs)

    /**
     * 保留裁剪区间内的样本 PTS，去重连续相同 PTS。
     * @param sampleTimesUs 源样本 PTS（µs）；须有序（非递减），不强制。
     */
    fun samplesIn(sampleTimesUs: LongArray, trim: Trim): LongArray {
        if (sampleTimesUs.isEmpty() || trim.endMs <= trim.startMs) return LongArray(0)
        val startUs = trim.startMs * 1000L
        val endUs = trim.endMs * 1000L
        val out = ArrayList<Long>(sampleTimesUs.size)
        var last = Long.MIN_VALUE
        for (t in sampleTimesUs) {
            // The window is half-open, so a sample exactly at the trim end is dropped; only
            // back-to-back duplicates are removed, which assumes sorted input.
            if (t in startUs until endUs && t != last) {
                out.add(t)
                last = t
            }
        }
        return out.toLongArray()
    }

    /**
     * 相邻样本 PTS 差（µs）四舍五入转毫秒；末样本时长 = 裁剪终点 − PTS。
     * 下限 [MIN_FRAME_MS]，返回 samplesUs.size 个；空输入返回空数组。
     */
    fun frameDelays(samplesUs: LongArray, trim: Trim): LongArray {
        val n = samplesUs.size
        if (n == 0) return LongArray(0)
        val out = LongArray(samplesUs.size)
        for (i in 0 until n) {
            val next = if (i + 1 < samplesUs.size) samplesUs[i + 1] else trim.endMs * 1000L
            // Adding 500 before dividing rounds half up: 33366 µs gives 33 ms and 33500 µs gives
            // 34 ms; zero or negative gaps become 1 ms.
            val delayMs = ((next - samplesUs[i] + 500L) / 1000L).coerceAtLeast(MIN_FRAME_MS)
            out[i] = delayMs
        }
        return out
    }

    /**
     * 均匀 delay：N ≈ 裁剪时长 / [stepMs]，至少 1 个。
     */
    fun uniformDelays(trim: Trim, stepMs: Long = DEFAULT_FRAME_DELAY_MS): LongArray {
        if (trim.endMs <= trim.startMs) return LongArray(0)
        val step = stepMs.coerceAtLeast(MIN_FRAME_MS)
        // Any remainder is dropped: a 250 ms trim at step 100 gives two 100 ms delays, and a 50 ms
        // trim still gives one.
        val n = maxOf(1L, (trim.endMs - trim.startMs) / step).toInt()
        return LongArray(n) { step }
    }

    /**
     * 源 fps×1000：容器值在合理区间返回之，否则由 PTS 中位差推算。
     * @param containerFpsX1000 容器原值；<[MIN_FPS_X1000]（含 0=无）或越界则忽略。
     * @param samplesUs 视频样本 PTS（µs）；不足两个样本无法推算。
     */
    fun fpsX1000Of(samplesUs: LongArray, containerFpsX1000: Int = 0): Int {
        if (containerFpsX1000 in MIN_FPS_X1000..MAX_FPS_X1000) return containerFpsX1000
        if (samplesUs.size < 2) return 0
        val diffs = ArrayList<Long>(samplesUs.size - 1)
        for (i in 1 until samplesUs.size) {
            val d = samplesUs[i] - samplesUs[i - 1]
            // Repeated or backward timestamps are skipped so they do not pull the median to zero.
            if (d > 0) diffs.add(d)
        }
        if (diffs.isEmpty()) return 0
        diffs.sort()
        // For an even count this takes the upper of the two middle gaps.
        val median = diffs[diffs.size / 2]
        if (median <= 0) return 0
        // fps×1000 = 1e9 / 中位 PTS 差(µs)，再夹入合理 fps 区间。
        return (1_000_000_000L / median).toInt().coerceIn(MIN_FPS_X1000, MAX_FPS_X1000)
    }
}

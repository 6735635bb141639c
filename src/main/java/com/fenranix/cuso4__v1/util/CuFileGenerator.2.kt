package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

object CuFileGenerator {

    interface TimedFrameSupplier {
        fun frameAt(srcIndex: Int): Bitmap?
    }

    class SampleBytes(val bytes: Long, val frames: Int) {
        /**
         * This is ceiling division, so bytes=100 over frames=3 gives 34. Zero frames give 0.
         */
        fun perFrameBytes(): Int =
            if (frames <= 0) 0 else ((bytes + frames - 1) / frames).toInt()
    }

    enum class BudgetPolicy {
        EQUAL_SHARE,
        NATURAL
    }

    class CompressedAttempt(val fits: Boolean, val bytes: Long)

    interface FrameSource {
        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(i: Int): ByteArray

        fun planeAt(i: Int): Ycbcr420Planes
    }

    fun interface RunGuard {
        fun isActive(): Boolean
    }

    class FrameCursor(
        private val frames: Int,
        private val source: FrameSource
    ) {
        private var at = 0

        fun read(i: Int): Ycbcr420Planes {
            // Frames must be read strictly in order from 0. Call reset() before reading the same
            // frames again.
            require(i == at) { "FrameCursor 必须顺序读取: 期望 $at, 实际 $i" }
            require(i in 0 until frames) { "帧号越界: $i" }
            at++
            return source.planeAt(i)
        }

        fun reset() {
            at = 0
        }
    }

    class Ycbcr420Planes(val y: ByteArray, val cb: ByteArray, val cr: ByteArray)

    internal fun slotCapMessage(
        slots: Int,
        maxSlots: Int,
        noun: String = "素材",
        reason: VideoTiming.SlotCapReason? = null,
        tier: BLEConstants.GenTier? = null,
        perFrameBytes: Int = 0,
        bytesMeasured: Boolean = true
    ): String {
        /**
         * The 32M hint is added only when the current tier is not already 32M.
         */
        val upShot = if (tier != BLEConstants.GenTier.TIER_32M)
            "；换 32M 档可放宽到 ${BLEConstants.GenTier.TIER_32M.capacitySlots} 帧"
        else ""
        val why = when (reason) {
            null -> ""
            VideoTiming.SlotCapReason.SOURCE ->
                "（$maxSlots 帧 = 本机实测每帧耗时算出的时长预算，约 $VIDEO_TIME_BUDGET_MINUTES 分钟）"
            VideoTiming.SlotCapReason.CAPACITY ->
                "（$maxSlots 帧 = 本档**记录条数**上限 ≈ " +
                        "${VideoTimeline.formatPlayback(maxSlots * 50L)}" +
                        " 动画$upShot。⚠ 那是按**压缩后 4KB/帧**估的条数，实拍素材实测 12~25KB/帧 " +
                        "⇒ 实际装得下的更少，生成时会按实测报出「本档最多 N 帧」）"
            VideoTiming.SlotCapReason.BYTES -> {
                val perStr = TextTimeline.perFrameKbText(
                    if (perFrameBytes > 0) perFrameBytes else 25600)
                val how = if (bytesMeasured) "实测" else "未实测, 按保守值"
                val risk = if (!bytesMeasured) "，可能生成失败" else ""
                "（$maxSlots 帧 = 按${how}每帧 ${perStr}KB 折算的**字节上限**" +
                        "${risk}；换 32M 档可放宽到 ${BLEConstants.GenTier.TIER_32M.capacitySlots} 帧的记录条数上限）"
            }
        }
        return "${noun}过长：按当前裁剪与倍速仍需 $slots 帧（上限 $maxSlots 帧）$why。" +
                "请用「裁剪」再截短一段，或提高播放倍速"
    }

    internal fun timedFrameSource(
        slots: List<FramePacer.Slot>,
        supplier: TimedFrameSupplier
    ): FrameSource = TimedFrameSource(supplier, slots)

    internal fun storedFrameSource(store: FrameStore): FrameSource = StoredFrameSource(store)

    private fun requireActive(guard: RunGuard?) {
        if (guard != null && !guard.isActive()) throw CancellationException("生成已取消")
    }

    internal suspend fun currentRunGuard(): RunGuard {
        val job = coroutineContext[Job]
        // With no Job in the context, job is null and the guard always reports active.
        return RunGuard { job?.isActive != false }
    }

    internal fun probeCompressedFrameBytes(planes: Ycbcr420Planes): Int {
        val probe = CuBlockEncoder().encodeFrame(
            planes.y,
            planes.cb,
            planes.cr,
            true,
            1,
            Int.MAX_VALUE,
            60_000L
        )
        // A null encoder result falls back to a fixed size.
        return probe?.size ?: 9400
    }

    internal fun compressedSampleOffsets(frames: Int, span: Int = 60): IntArray {
        val safeSpan = span.coerceAtLeast(1)
        if (frames <= 0) return IntArray(0)
        if (frames <= safeSpan) return intArrayOf(0)
        // The stride is about half the frame count, rounded down to a whole multiple of span. For
        // frames=250 and span=60 that gives 120, so the offsets are [0, 120]. For frames=100 it
        // gives 0, so only [0] is sampled.
        val stride = (frames / 2 / safeSpan) * safeSpan
        return if (stride < safeSpan || stride + safeSpan > frames) intArrayOf(0)
        else intArrayOf(0, stride)
    }

    internal fun sampleCompressedBytes(
        source: FrameSource,
        frames: Int,
        offsets: IntArray,
        qscale: Int,
        guard: RunGuard? = null
    ): SampleBytes {
        var bytes = 0L
        var coveredFrames = 0
        for (offset in offsets) {
            // Each window holds at most 60 frames and is shortened near the end of the clip.
            val n = minOf(60, frames - offset)
            if (n <= 0) continue
            val view = object : FrameSource {
                override fun rasterAt(i: Int): ByteArray = source.rasterAt(offset + i)
                override fun planeAt(i: Int): Ycbcr420Planes = source.planeAt(offset + i)
            }
            val hold = LongArray(n) { 50L }
            val attempt = encodeCompressedFrames(
                FrameCursor(n, view),
                hold,
                60,
                Long.MAX_VALUE,
                qscale,
                null,
                null,
                BudgetPolicy.NATURAL,
                guard
            )
            // A window that does not fit adds neither bytes nor frames, so the average comes only
            // from windows that fit.
            if (!attempt.fits) continue
            bytes += attempt.bytes
            coveredFrames += n
        }
        return SampleBytes(bytes, coveredFrames)
    }

    internal fun sampleCompressedGopBytes(
        source: FrameSource,
        frames: Int,
        offsets: IntArray,
        qscale: Int,
        span: Int = 30,
        guard: RunGuard? = null
    ): SampleBytes {
        if (span <= 0) return SampleBytes(0L, 0)
        // Clips no longer than one span are measured directly, with no scaling.
        if (frames <= span) return sampleCompressedBytes(source, frames, offsets, qscale, guard)
        var scaledTotal = 0.0
        var coveredFrames = 0
        for (offset in offsets) {
            val n = minOf(span, frames - offset)
            if (n <= 0) continue
            val view = object : FrameSource {
                override fun rasterAt(i: Int): ByteArray = source.rasterAt(offset + i)
                override fun planeAt(i: Int): Ycbcr420Planes = source.planeAt(offset + i)
            }
            val hold = LongArray(n) { 50L }
            var keyBytes = 0L
            var deltaBytes = 0L
            var deltaFrames = 0
            val offsetCursor = FrameCursor(n, view)
            val attempt = encodeCompressedFrames(
                offsetCursor,
                hold,
                60,
                Long.MAX_VALUE,
                qscale,
                { payload: ByteArray, _: Long, _: Int, isKey: Boolean, _: Int, _: Long ->
                    if (isKey) keyBytes += payload.size
                    else {
                        deltaBytes += payload.size
                        deltaFrames++
                    }
                },
                null,
                BudgetPolicy.NATURAL,
                guard
            )
            if (!attempt.fits) continue
            // Scale the sample up to a 60-frame group: one key frame plus 59 average delta frames.
            scaledTotal += if (keyBytes > 0L && deltaFrames > 0) {
                // Example with span=30: key=9000 and 29 deltas totalling 58000 give 9000 +
                // 58000*59/29 = 127000 bytes for 60 frames.
                keyBytes + deltaBytes.toDouble() * 59.0 / deltaFrames.toDouble()
            } else {
                // With no key/delta split, the whole attempt is scaled linearly to 60 frames.
                attempt.bytes.toDouble() * 60.0 / n.toDouble()
            }
            // This counts 60 and not n, because scaledTotal has already been scaled to a 60-frame
            // group.
            coveredFrames += 60
        }
        // Nothing covered yields 0 bytes. Otherwise the scaled total is rounded to whole bytes.
        val bytes = if (coveredFrames <= 0) 0L else Math.round(scaledTotal).coerceAtLeast(0L)
        return SampleBytes(bytes, coveredFrames)
    }

    internal fun measureCompressedFloorBytes(
        source: FrameSource,
        frames: Int,
        guard: RunGuard? = null
    ): Int {
        val offsets = compressedSampleOffsets(frames)
        if (offsets.isEmpty()) return 5400
        val sample = sampleCompressedBytes(source, frames, offsets, 255, guard)
        val perFrame = sample.perFrameBytes()
        // A sample that covered no frames, or produced zero bytes, falls back to the fixed floor.
        return if (sample.frames > 0 && perFrame > 0) perFrame
        else 5400
    }

    internal fun predictTotalBytes(sample: SampleBytes, totalFrames: Int): Long =
        if (sample.frames <= 0) 0L
        else (sample.bytes * totalFrames + sample.frames - 1) / sample.frames

    suspend fun measureVideoFloorBytes(
        context: Context,
        videoUri: Uri,
        info: VideoSource.VideoInfo
    ): VideoCapacity.Probe = withContext(Dispatchers.IO) {
        val touchSlot = AtomicReference<(() -> Unit)?>(null)
        val storeHolder = AtomicReference<FrameStore?>(null)
        try {
            val decoded = VideoSource.decodeFrames(context, videoUri, info, touchSlot) { status ->
                touchSlot.get()?.invoke()
                if (status.rasterizing) {
                    // storeHolder stays empty until decodeFrames returns. Status updates before
                    // that point skip eviction.
                    storeHolder.get()?.let { s ->
                        s.maxLoadedFrames()?.let { m -> s.evictToSpan(m) }
                    }
                }
            } ?: return@withContext VideoCapacity.analyze(info, -1)

            storeHolder.set(decoded.store)
            try {
                decoded.load()
            } catch (e: Exception) {
                DebugLog.w("VideoFloorProbe", "栅格化失败: ${e.message}")
                return@withContext VideoCapacity.analyze(info, -1)
            }

            VideoCapacity.analyze(
                info,
                measureCompressedFloorBytes(storedFrameSource(decoded.store), decoded.storedFrames)
            )
        } catch (e: Exception) {
            DebugLog.w("VideoFloorProbe", "下限预测失败: ${e.message}")
            VideoCapacity.analyze(info, -1)
        }
    }

}

/*
 * Turns the clip's sample timestamps, or a 100 ms grid when there are none, into frame delays,
 * paces them into slots, and compresses one or two 30-frame windows of those slots to get bytes
 * per frame. The retriever opened here is released in the finally block on every path after it
 * opens. Cancellation is rethrown, while any other exception becomes a failed probe that counts
 * one frame per delay and zero bytes.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * 实测视频压缩后的每帧字节量：在整段视频上按帧节拍排出槽位，取开头（和中段）的 30 帧窗口抽样压缩，
 * 得到 [VideoCapacity.Probe] 供各档位判定可容纳的帧数。
 *
 * 时长无效、没有帧延时、打不开视频或排不出槽位时返回 null；抽样出错时返回 [VideoCapacity.Probe.failed]。
 */
suspend fun CoroutineScope.measureVideoFloorBytes(
    info: VideoSource.VideoInfo,
    context: Context,
    videoUri: Uri,
): VideoCapacity.Probe? {
    val t0 = System.currentTimeMillis()
    // Requests the whole clip, from 0 to durationMs.
    val trim = VideoTiming.trimOf(0L, info.durationMs, info.durationMs)
    if (info.durationMs <= 0 || trim.endMs <= trim.startMs) return null

    val samples = VideoTiming.samplesIn(info.sampleTimesUs, trim)
    val delaysMs = if (samples.isNotEmpty()) {
        VideoTiming.frameDelays(samples, trim).toList()
    } else {
        // 没有样本时间戳：按 100ms 等间隔取帧
        CuFileGenerator.logW("视频实测: 没有可用的样本时间戳，按 100ms 等间隔兜底")
        VideoTiming.uniformDelays(trim).toList()
    }
    if (delaysMs.isEmpty()) return null

    // retriever 由本探针自管：VideoSource.open / releaseQuietly。
    val retriever = VideoSource.open(context, videoUri) ?: return null
    try {
        val cancel = CuFileGenerator.currentRunGuard()
        // Slot indices past the last sample reuse the last timestamp. Without samples, index 5
        // with startMs 0 maps to 500 ms, that is 500000 µs.
        val supplier = CuFileGenerator.TimedFrameSupplier { start ->
            val ts = if (samples.isNotEmpty()) {
                samples[start.coerceIn(0, samples.size - 1)]
            } else {
                (trim.startMs + start * 100L) * 1000L
            }
            VideoSource.frameAt(retriever, info, ts)
        }
        val plan = FramePacer.plan(delaysMs, 100)
        // An empty plan leaves nothing to sample.
        if (plan.slots.isEmpty()) return null

        val slots = plan.slots
        val subSrc = CuFileGenerator.timedFrameSource(slots, supplier)
        val total = slots.size
        // 抽样窗口起点：总是从 0 起一个 30 帧窗口；够长时再加一个对齐到 30 帧的中段窗口。
        val windowIdx = if (total <= 30) {
            intArrayOf(0)
        } else {
            // Rounds half the slot count down to a multiple of 30. For total 100: 100/2=50,
            // 50/30=1, so mid is 30 and the windows are [0, 30]. For total 50: 25/30=0, so mid is
            // 0 and only [0] is used.
            val mid = (total / 2 / 30) * 30
            if (mid < 30 || mid + 30 > total) intArrayOf(0) else intArrayOf(0, mid)
        }
        val sampled = CuFileGenerator.sampleCompressedGopBytes(subSrc, total, windowIdx, 255, 30, cancel)
        val measureMs = System.currentTimeMillis() - t0
        val perFrame = sampled.perFrameBytes()
        // Returns a failed probe rather than null, so callers can tell that sampling ran but
        // produced nothing.
        if (sampled.frames <= 0 || perFrame <= 0) {
            CuFileGenerator.logW("视频实测: 没有编出任何帧（frames=${sampled.frames}）")
            return VideoCapacity.Probe.failed(sampled.frames, sampled.bytes, measureMs, trim.endMs - trim.startMs)
        }
        val probe = VideoCapacity.Probe(perFrame, sampled.frames, sampled.bytes, measureMs, trim.endMs - trim.startMs)
        // These criteria feed only the log line below.
        val criterion8M = probe.criterion(BLEConstants.GenTier.TIER_8M)
        val criterion32M = probe.criterion(BLEConstants.GenTier.TIER_32M)
        val ms = trim.endMs - trim.startMs
        CuFileGenerator.logI("CUVID probe window=${ms}ms frames=${sampled.frames} bytes=${sampled.bytes} perFrame=${perFrame}B margin=${criterion8M.perFrameBytes}B ms=$measureMs maxFrames8M=${criterion8M.maxFrames} maxFrames32M=${criterion32M.maxFrames}")
        return probe
    } catch (e: CancellationException) {
        // Lets coroutine cancellation propagate instead of reporting it as a failed measurement.
        throw e
    } catch (e: Exception) {
        CuFileGenerator.logW("视频实测失败（按保守值估算，不标可生成）: ${e.javaClass.simpleName}: ${e.message}")
        return VideoCapacity.Probe.failed(delaysMs.size, 0, System.currentTimeMillis() - t0, trim.endMs - trim.startMs)
    } finally {
        VideoSource.releaseQuietly(retriever)
    }
}

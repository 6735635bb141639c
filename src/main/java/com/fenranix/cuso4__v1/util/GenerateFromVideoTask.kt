/*
 * Converts the trimmed part of a video into a .cu animation file and returns either the generation
 * result or a failure result. Per-frame delays come from the video's sample timestamps inside the
 * trim window, or from a uniform 100 ms fallback. They are planned into slots within the tier's
 * byte budget and slot cap, then handed to CuFileGenerator.runTimedMaterial together with a frame
 * store. When sample timestamps exist, the picture has no self-rotation and the store is
 * PLANES_420, frames come from one sequential decode pass. Otherwise they are fetched one at a
 * time through the retriever. The retriever is released on every exit after it opens; cancellation
 * is rethrown and other exceptions become failure results.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn

/**
 * MP4 后台生成任务体（由 [CuFileGenerator.generateFromVideo] 在协程中执行）。
 *
 * 读取视频信息并按裁剪窗口求帧间隔，规划槽与阶梯，再经 [VideoSource] 逐帧取帧生成 .cu；
 * 条件满足时优先走 [VideoDecoder.decodeInto] 顺序硬解，不可用时回退逐帧取帧。
 */
internal suspend fun generateFromVideoBody(
    context: Context, videoUri: Uri,
    trimStartMs: Long, trimEndMs: Long,
    outputDir: File,
    onTempFile: ((File) -> Unit)?,
    speedPct: Int,
    tier: BLEConstants.GenTier,
    maxSlots: Int,
    onProgress: ((percent: Int) -> Unit)?
): CuFileGenerator.CuGenerationResult {
    val guard = CuFileGenerator.currentRunGuard()   // 捕获此 MP4 任务自己的 guard，槽循环检查它
    try {
        // 1. 读取视频信息
        val info = VideoSource.readInfo(context, videoUri)
            ?: return CuFileGenerator.fail("无法读取视频信息（可能不是可解码的视频文件）")

        // 2. 裁剪窗口内的样本时间戳 → 帧间隔；视频轨没有样本时按 100ms 等间隔兜底
        val trim = VideoTiming.trimOf(trimStartMs, trimEndMs, info.durationMs)
        // sampleTs is reused later: the supplier indexes it by output frame number and the bulk
        // path indexes it by slot source index.
        val sampleTs = VideoTiming.samplesIn(info.sampleTimesUs, trim)
        val delays = if (sampleTs.isNotEmpty()) {
            VideoTiming.frameDelays(sampleTs, trim).toList()
        } else {
            CuFileGenerator.logW("视频轨没有可用的样本时间戳，按 100ms 等间隔兜底")
            VideoTiming.uniformDelays(trim).toList()
        }
        // Either branch can give an empty list, and returning here happens before any output or
        // temp file is named or reported.
        if (delays.isEmpty()) return CuFileGenerator.fail("裁剪后的时长太短（没有可用的帧）")

        // 3. 生成 .cu 到私有目录
        val cuFile = File(outputDir, "animation_${System.currentTimeMillis()}.cu")
        // The output file is reported before anything writes it, so it is already registered if a
        // later step throws.
        onTempFile?.invoke(cuFile)
        // 清理陈旧的帧存储
        FrameStore.purgeStale(outputDir)

        // 4. 规划槽与阶梯；按所选画质档位的预算，槽数超限或超预算时当场返回错误
        val plan =
            when (val p = CuFileGenerator.planTimedMaterial(delays, speedPct, tier.userBytes, maxSlots)) {
                is CuFileGenerator.TimedPlanResult.NoFrames ->
                    return CuFileGenerator.fail("视频未渲染出任何帧")
                is CuFileGenerator.TimedPlanResult.TooManySlots ->
                    return CuFileGenerator.fail(
                        CuFileGenerator.slotCapMessage(p.slots, p.maxSlots, "视频", tier = tier)
                    )
                is CuFileGenerator.TimedPlanResult.OverCapacity ->
                    return CuFileGenerator.fail(CuFileGenerator.overCapacityMessage(tier, p.budget, "视频"))
                is CuFileGenerator.TimedPlanResult.Ok -> p.material
            }
        val slots = plan.slots
        val planResult = plan.plan
        CuFileGenerator.logI(
            "CUVID info frames=${delays.size} slots=${slots.size} dropped=${planResult.droppedFrames} " +
                "ladder=${plan.rep.ladder.map { CuRepresentation.modeName(it) }} trim=${trim.startMs}..${trim.endMs} speed=$speedPct"
        )

        // 5. 打开取帧句柄；失败时直接返回错误
        val retriever = VideoSource.open(context, videoUri)
            ?: return CuFileGenerator.fail("视频打开失败（解码器不可用）")

        // 按输出帧序号取帧：有样本时间戳时取对应样本（序号夹在范围内），否则按 100ms 等间隔推算
        val supplier = CuFileGenerator.TimedFrameSupplier { i ->
            val timeUs = if (sampleTs.isNotEmpty()) sampleTs[i.coerceIn(0, sampleTs.size - 1)]
            else (trim.startMs + i * 100L) * 1000L
            // Indices past the last sample are clamped, so they repeat the final sample. Without
            // samples, frame i maps to trim start plus i×100 ms; for example, start 2000 ms and
            // i=3 gives 2300 ms, which is 2,300,000 µs.
            VideoSource.frameAt(retriever, info, timeUs)
        }

        // 6. 按输出阶梯决定帧存储形态
        val storeDecision = FrameStore.decide(
            slots.size, FrameStore.formForLadder(plan.rep.ladder), outputDir,
        )
        CuFileGenerator.logI("CUVID store form=${FrameStore.formForLadder(plan.rep.ladder)}" +
            "（阶梯 ${plan.rep.ladder.map { CuRepresentation.modeName(it) }}） ${storeDecision.note}")
        // 暂存文件同样登记为临时文件
        storeDecision.store?.scratchFile?.let { onTempFile?.invoke(it) }

        val supply = CuFileGenerator.timedFrameSource(slots, supplier)
        // 7. 顺序硬解优先：需有样本时间戳、无自旋转且存储为 PLANES_420；
        //    硬解不可用时回退为逐槽取帧。
        val bulk = if (sampleTs.isNotEmpty() && info.selfRotateDeg == 0
            && storeDecision.store?.form == FrameStore.Form.PLANES_420) {
            // Each slot's decode target is the timestamp of its source sample; this array is only
            // built when sampleTs is non-empty.
            val slotTimesUs = LongArray(slots.size) { s -> sampleTs[slots[s].srcIndex] }
            CuFileGenerator.BulkFrameMaterializer { slotList, store, runGuard, progress ->
                try {
                    // The pass counts as successful only when the number of decoded frames equals
                    // the slot count; any shortfall returns false.
                    VideoDecoder.decodeInto(context, videoUri, slotTimesUs, store, runGuard, progress) == slotList.size
                } catch (e: VideoDecoder.UnsupportedException) {
                    CuFileGenerator.logW("顺序硬解不可用, 回退逐帧取帧（会慢很多）: ${e.message}")
                    for ((s, slot) in slotList.withIndex()) {
                        // The thrown exception reaches the outer cancellation catch below, which
                        // logs it and rethrows it.
                        if (runGuard != null && !runGuard.isActive()) throw CancellationException("生成已取消")
                        if (!CuFileGenerator.materializeOne(supplier, slot.srcIndex, s, store)) {
                            // The first frame that fails to materialize aborts the whole fallback
                            // with false, without trying the remaining slots.
                            return@BulkFrameMaterializer false
                        }
                        progress?.invoke(s + 1, slotList.size)
                    }
                    true
                }
            }
        } else null

        // The finally block releases the retriever whether runTimedMaterial returns or throws,
        // including on cancellation.
        return try {
            CuFileGenerator.runTimedMaterial(
                CuFileGenerator.TimedMaterial(
                    outputFile = cuFile,
                    tier = tier,
                    plan = plan,
                    source = supply,
                    failureLabel = "MP4 转换失败",
                    materializer = { src, s, st -> CuFileGenerator.materializeOne(supplier, src, s, st) },
                    frameStore = storeDecision.store,
                    bulkMaterializer = bulk,
                    guard = guard,
                ),
                onProgress,
            )
        } finally {
            VideoSource.releaseQuietly(retriever)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        CuFileGenerator.logI("MP4 生成被取消（清空队列/换素材/退出）")
        // This catch must come before the general Exception catch. Otherwise cancellation would be
        // turned into an ordinary failure result instead of propagating.
        throw e
    } catch (e: Exception) {
        CuFileGenerator.logE("MP4 转换失败", e)
        // An exception with no message still yields a failure result, using the generic text.
        return CuFileGenerator.fail(e.message ?: "未知错误")
    }
}

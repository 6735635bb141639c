package com.fenranix.cuso4__v1.util

import android.content.Context
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CuFileGenerator {

    /** 按显示槽位取帧：YCbCr 4:2:0 三平面或原始光栅字节。 */
    interface FrameSource {
        fun planeAt(slotIndex: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(slotIndex: Int): ByteArray
    }

    class FrameUnavailableException(
        val slotIndex: Int,
        message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面"
    ) : Exception(message)

    /** 原样档编码超出时间预算时抛出。 */
    class RawTierTimeoutException(
        val elapsedMs: Long,
        val frames: Int
    ) : Exception("原样档超时: ${elapsedMs}ms / $frames 帧")

    interface RunGuard {
        fun isActive(): Boolean
    }

    class SampleBytes(val bytes: Long, val frames: Int) {
        /**
         * Ceiling division, so 1000 bytes over 3 frames gives 334; zero or negative frames yield
         * 0.
         */
        fun perFrameBytes(): Int = if (frames <= 0) 0 else ((bytes + frames - 1) / frames).toInt()
    }

    class Ycbcr420Planes(val y: ByteArray, val cb: ByteArray, val cr: ByteArray)

    /** 帧数较多时抽样实测压缩体积；预测总量超出容量（含 1/32 余量）时返回提示文案，否则返回 null。 */
    private fun capacityGateText(plan: TimedMaterialPlan, material: TimedMaterial, source: FrameSource): String? {
        /**
         * Below 200 slots sampling is skipped and the gate never blocks.
         */
        if (plan.slots.size < 200) return null
        val sample = sampleCompressedBytes(
            source, plan.slots.size,
            compressedSampleOffsets(plan.slots.size), 255,
            material.guard
        )
        val perFrameBytes = sample.perFrameBytes()
        /**
         * A zero per-frame size means the sample measured nothing, so the gate does not block.
         */
        if (perFrameBytes <= 0) return null
        val predicted = predictTotalBytes(sample, plan.slots.size)
        val maxFrames = TextTimeline.frameBudget(
            material.tier,
            TextTimeline.floorWithMargin(perFrameBytes), true
        ).maxFrames
        logI(
            "CUVID 实测容量: 每帧地板=${perFrameBytes}B ⇒ ${material.tier.label} 档最多 $maxFrames 帧（本次 " +
                "${plan.slots.size} 帧, 预测 ${predicted}B / cap ${plan.rep.cap}B）"
        )
        /**
         * The 1/32 margin tolerates sampling error; with a cap of 32 MiB, predictions up to 33 MiB
         * still pass.
         */
        if (predicted > plan.rep.cap + plan.rep.cap / 32L) {
            return measuredCapacityMessage(material.tier, perFrameBytes, maxFrames, plan.slots.size)
        }
        return null
    }

    internal fun overCapacityMessage(
        tier: BLEConstants.GenTier,
        budget: CuRepresentation.Budget,
        noun: String,
        measuredDeltaBytes: Long = -1L
    ): String {
        // Integer division truncates, so a 1.9 MiB delta is shown as 1MB; non-positive values omit
        // the clause.
        val measured = if (measuredDeltaBytes > 0L) "，实测 565 行增量需 ${measuredDeltaBytes / 1048576L}MB" else ""
        return "$noun 超出 ${tier.label} 档容量：未压缩需 ${budget.raw565 / 1048576L}MB（565）或 " +
            "${budget.raw420 / 1048576L}MB（4:2:0）$measured，可用 ${budget.cap / 1048576L}MB。" +
            "请缩短时长、提高倍速，或换 32M 档"
    }

    internal fun measuredCapacityMessage(
        tier: BLEConstants.GenTier,
        perFrameBytes: Int,
        maxFrames: Int,
        frames: Int
    ): String {
        return "素材超出 ${tier.label} 档容量：实测每帧约 ${TextTimeline.perFrameKbText(perFrameBytes)}KB ⇒ 本档最多 " +
            "$maxFrames 帧（压缩档的记录条数上限 ${tier.capacitySlots} 帧是按 4KB/帧估的，实拍素材更贵；当前 " +
            "$frames 帧）。请裁短一段、提高播放倍速，或切换到 32M 档"
    }

    /** 在 IO 调度器上由 GIF 生成 CU 文件。 */
    suspend fun generateFromGif(
        context: Context, gifUri: Uri, outputDir: File,
        tier: BLEConstants.GenTier, speedPct: Int,
        onProgress: ((Int) -> Unit)? = null,
        onTempFile: ((File) -> Unit)? = null,
        maxSlots: Int = tier.capacitySlots
    ): CuGenerationResult = withContext(Dispatchers.IO) {
        generateFromGifBody(context, gifUri, outputDir, onTempFile, speedPct, tier, maxSlots, onProgress)
    }

    /** 在 IO 调度器上由视频的裁剪区间 [trimStartMs, trimEndMs] 生成 CU 文件。 */
    suspend fun generateFromVideo(
        context: Context, videoUri: Uri, outputDir: File,
        tier: BLEConstants.GenTier, speedPct: Int,
        trimStartMs: Long = 0L, trimEndMs: Long = 0L,
        onProgress: ((Int) -> Unit)? = null,
        onTempFile: ((File) -> Unit)? = null,
        maxSlots: Int = tier.capacitySlots
    ): CuGenerationResult = withContext(Dispatchers.IO) {
        generateFromVideoBody(context, videoUri, trimStartMs, trimEndMs, outputDir, onTempFile, speedPct, tier, maxSlots, onProgress)
    }

    /**
     * 未压缩逐帧写入：[ycbcr] 时写 4:2:0 三平面，否则写光栅帧（[fullFramesOnly] 时强制全帧）。
     * 设定 [timeBudgetMs] 时每 16 帧检查一次耗时；失败时关闭 writer 并删除输出文件。
     */
    @Throws(
        CuEncoder.BudgetExceededException::class,
        FrameUnavailableException::class,
        RawTierTimeoutException::class,
        IOException::class
    )
    private fun runRawPass(
        source: FrameSource, stays: LongArray,
        tier: BLEConstants.GenTier, outputFile: File,
        ycbcr: Boolean,
        onProgress: ((Int) -> Unit)? = null,
        sharedProgress: Progress? = null,
        guard: RunGuard? = null,
        fullFramesOnly: Boolean = false,
        budgetBytes: Long = tier.userBytes,
        ladderStep: Boolean = false,
        timeBudgetMs: Long = 0L,
    ): PassResult {
        val progressTracker = sharedProgress ?: Progress(onProgress)
        // A ladder step runs inside a caller's shared phase, so it neither restarts progress nor
        // marks it done.
        if (!ladderStep) {
            progressTracker.phaseStarted(1.0, 1)
            progressTracker.passStarted()
        }
        val startMs = System.currentTimeMillis()
        // The stale file is removed first, so the writer always starts from an empty output.
        outputFile.delete()
        val writer = CuEncoder.Writer(outputFile, budgetBytes)
        val length: Long
        try {
            for (i in stays.indices) {
                requireActive(guard)
                GenerationPulse.tick()
                // (i and 0xf) == 0 limits the clock check to every 16th frame, starting at i = 0,
                // so an overrun can go unreported for up to 15 more frames; the exception carries
                // i as the count of frames already written.
                if (timeBudgetMs > 0L && (i and 0xf) == 0 &&
                    System.currentTimeMillis() - startMs > timeBudgetMs
                ) {
                    throw RawTierTimeoutException(System.currentTimeMillis() - startMs, i)
                }
                if (ycbcr) {
                    val planes = source.planeAt(i)
                    writer.addYcbcr420Frame(planes.y, planes.cb, planes.cr, stays[i])
                } else if (fullFramesOnly) {
                    writer.addFullFrame(source.rasterAt(i), stays[i])
                } else {
                    writer.addFrame(source.rasterAt(i), stays[i])
                }
                progressTracker.frameDone(i + 1, stays.size)
            }
            length = outputFile.length()
            if (!ladderStep) progressTracker.done()
        } catch (e: Throwable) {
            runCatching { writer.close() }
            outputFile.delete()
            throw e
        }
        // On success the writer is not closed here; it stays open and is handed to the caller
        // inside PassResult.
        return PassResult(writer, length, if (ycbcr) 2 else 1)
    }
}

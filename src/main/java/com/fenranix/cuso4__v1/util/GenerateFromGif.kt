/*
 * Converts a GIF chosen by URI into a timed .cu animation on the IO dispatcher. The bytes are read
 * once and used twice: to decode the Movie and to parse frame delays. The delays become a
 * timestamp table that picks which moment of the Movie each slot renders. Planning failures and
 * exceptions become fail results, while cancellation is rethrown.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Movie
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.util.CuFileGenerator.CuGenerationResult
import com.fenranix.cuso4__v1.util.CuFileGenerator.TimedMaterial
import com.fenranix.cuso4__v1.util.CuFileGenerator.TimedPlanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * GIF → .cu
 *
 * 读取 URI 字节 → [Movie] 解码（decodeByteArray 优先，失败回退 decodeStream）
 * → [GifDelayParser] 时延（结果为空 → 按时长等距 100 ms 回退）
 * → planTimedMaterial → runTimedMaterial。
 */
suspend fun CuFileGenerator.generateFromGifBody(
    context: Context, gifUri: Uri,
    outputDir: File,
    onTempFile: ((File) -> Unit)? = null,
    speedPct: Int = 100,
    tier: GenTier,
    maxSlots: Int,
    onProgress: ((Int) -> Unit)?
): CuGenerationResult = withContext(Dispatchers.IO) {
    // Captured before any work so that the whole run uses one guard, which is handed to
    // runTimedMaterial at the end.
    val guard = currentRunGuard()

    try {
        val gifBytes = context.contentResolver.openInputStream(gifUri)?.use { it.readBytes() }
            ?: return@withContext fail("无法打开 GIF")
        // The stream fallback reopens the URI, because the first stream was already consumed by
        // readBytes.
        val movie = (Movie.decodeByteArray(gifBytes, 0, gifBytes.size)
            ?: context.contentResolver.openInputStream(gifUri)?.use { Movie.decodeStream(it) })
            ?: return@withContext fail("GIF 解码失败")

        // 帧延迟：GifDelayParser 解析；结果为空时按 Movie 时长回退等距 100 ms。
        val frameDelays = GifDelayParser.parse(gifBytes).delaysMs
            .ifEmpty {
                // For example, a 1050 ms duration gives 1050 / 100 = 10 frames of 100 ms each, and
                // a 50 ms duration gives maxOf(1, 0) = 1 frame.
                val dur = movie.duration()
                if (dur <= 0) listOf(100)
                else List(maxOf(1, dur / 100)) {
                    100
                }
            }

        val outFile = File(outputDir, "animation_${System.currentTimeMillis()}.cu")
        // Reported before anything is written, so the caller has the path even if planning or
        // rendering later fails or is cancelled.
        onTempFile?.invoke(outFile)

        // 逐帧时戳（按 delay 累加）。
        val ts = LongArray(frameDelays.size + 1)
        // ts[0] is 0 and ts[i] is the start time of frame i; delays [100, 200] give ts = [0, 100,
        // 300], one entry more than there are frames.
        for (i in frameDelays.indices) ts[i + 1] = ts[i] + frameDelays[i]

        // Every planning outcome other than Ok ends the run with its own failure message.
        val material = when (val plan = planTimedMaterial(frameDelays.map { it.toLong() }, speedPct, tier.userBytes, maxSlots)) {
            is TimedPlanResult.NoFrames -> return@withContext fail("GIF 未渲染出任何帧")
            is TimedPlanResult.TooManySlots -> return@withContext fail(slotCapMessage(plan.slots, plan.maxSlots, "动画", tier = tier))
            is TimedPlanResult.OverCapacity -> return@withContext fail(overCapacityMessage(tier, plan.budget, "素材"))
            is TimedPlanResult.Ok -> plan.material
        }

        val source = timedFrameSource(material.slots) { i ->
            // 按累计时戳渲染对应帧。
            renderMovieFrame(movie, ts[i])
        }
        runTimedMaterial(
            TimedMaterial(
                outputFile = outFile, tier = tier, plan = material, source = source,
                failureLabel = "GIF 转换失败", guard = guard
            ),
            onProgress
        )
    } catch (e: CancellationException) {
        logI("GIF 生成被取消（清空队列/换素材/退出）")
        // Rethrown so that coroutine cancellation propagates. This catch must stay before the
        // Exception catch, which would otherwise turn cancellation into a fail result.
        throw e
    } catch (e: Exception) {
        logE("GIF 转换失败", e)
        fail(e.message ?: "未知错误")
    }
}

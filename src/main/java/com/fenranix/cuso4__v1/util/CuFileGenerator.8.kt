package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max

object CuFileGenerator {

    /** 供逐帧检查点查询生成是否仍应继续。 */
    interface RunGuard {
        val isActive: Boolean
    }

    /** 每帧字节预算的分配方式:均分剩余容量,或不设单帧上限。 */
    enum class BudgetPolicy { EQUAL_SHARE, NATURAL }

    /** 只能按帧号顺序逐帧读取 [FrameSource] 的游标;乱序或越界读取抛 [IllegalArgumentException]。 */
    class FrameCursor(private val frames: Int, private val source: FrameSource) {
        private var at = 0

        /** 读第 [i] 帧平面:必须等于当前期望序号(顺序读),读完前进一格。 */
        fun read(i: Int): Ycbcr420Planes {
            // Reads must run 0, 1, 2, …; reset() is needed before another pass.
            require(i == at) { "FrameCursor 必须顺序读取: 期望 $at, 实际 $i" }
            require(i in 0 until frames) { "帧号越界: $i" }
            at++
            return source.planeAt(i)
        }

        /** 下一遍从第 0 帧重读,游标清零。 */
        fun reset() { at = 0 }
    }

    /** 一帧的 YCbCr 4:2:0 平面。 */
    class Ycbcr420Planes(val y: ByteArray, val cb: ByteArray, val cr: ByteArray)

    private var planesY: ByteArray? = null
    private var planesCb: ByteArray? = null
    private var planesCr: ByteArray? = null
    private var ycbcrPixels: IntArray? = null

    /** 按 qscale 记下已探测过的结果,避免重复编码。 */
    private class ProbeMemo {
        private val bytesByQ = HashMap<Int, Long>()
        private val fitsByQ = HashMap<Int, Boolean>()

        fun record(qstep: Int, bytes: Long, fits: Boolean) {
            bytesByQ[qstep] = bytes
            fitsByQ[qstep] = fits
        }

        fun bytes(qstep: Int): Long? = bytesByQ[qstep]

        fun fits(qstep: Int): Boolean? = fitsByQ[qstep]
    }

    /** 探测一个 qscale(已缓存则不再编码),并记一行诊断。 */
    private fun probeAt(
        memo: ProbeMemo,
        probe: (Int) -> ProbeRun,
        diagnostics: ArrayList<String>,
        qscale: Int,
        step: Int,
    ): ProbeRun {
        val cachedFits = memo.fits(qscale)
        // A cached qscale is never encoded again, but it still gets a diagnostics line.
        val run = if (cachedFits != null) {
            ProbeRun(memo.bytes(qscale) ?: 0L, cachedFits)
        } else {
            val fresh = probe(qscale)
            ProbeRun(fresh.bytes, fresh.fits).also { memo.record(qscale, it.bytes, it.fits) }
        }
        diagnostics.add(qscaleDiagLine(qscale, run.bytes, run.fits, step))
        return run
    }

    /** 记下探测过的最小字节数。 */
    private fun noteSmallest(smallest: Ref.LongRef, run: ProbeRun) {
        if (run.bytes < smallest.element) {
            smallest.element = run.bytes
        }
    }

    /** 装得下的取最小 qscale,装不下的取最大 qscale。 */
    private fun consider(bestFit: Ref.IntRef, worstMiss: Ref.IntRef, qscale: Int, run: ProbeRun) {
        if (run.fits) {
            // 0 means no fitting qscale yet; qscale values are never 0.
            if (bestFit.element == 0 || qscale < bestFit.element) {
                bestFit.element = qscale
            }
        } else if (qscale > worstMiss.element) {
            worstMiss.element = qscale
        }
    }

    /** qscale 搜索的目标字节数:比上限少留 1%。 */
    internal fun qscaleTargetBytes(cap: Long): Long {
        // Example: cap 1_000_000 gives 990_000; below 100 the margin is 0 and cap is returned
        // unchanged.
        if (cap > 0L) {
            val margin = cap / 100L
            if (margin > 0L) return cap - margin
        }
        return cap
    }

    /** 按 bytes ∝ q^(-alpha) 由参考点推算命中 [target] 的 qscale,结果限定在 1..255。 */
    internal fun predictQscale(qRef: Int, bytesRef: Long, target: Long, alpha: Double = 0.8): Int {
        var q = qRef.coerceIn(1, 255)
        // A NaN alpha passes this test; the NaN result is caught below and qRef is kept.
        if (bytesRef > 0L && target > 0L && !(alpha <= 0.0)) {
            // Example: qRef 40, bytesRef 2000, target 1000, alpha 0.8 gives 40 × 2^1.25 ≈ 95.1,
            // rounded to 95.
            val predicted = q * Math.pow(bytesRef.toDouble() / target, 1.0 / alpha)
            if (!predicted.isNaN()) {
                q = Math.round(predicted).coerceIn(1L, 255L).toInt()
            }
        }
        return q
    }

    /**
     * 按给定 qscale 把全部帧顺序编码并累计字节(每条记录另计 10 字节);零掩码 P 帧或与上一帧相同的帧
     * 在 60 秒内并入上一条记录,不再计字节。超出 [cap] 或单帧预算不足时返回装不下。
     */
    internal fun encodeCompressedFrames(
        cursor: FrameCursor,
        stays: LongArray,
        gop: Int,
        cap: Long,
        qscale: Int,
        onPayload: ((payload: ByteArray, stay: Long, frameIndex: Int, forceIdr: Boolean, codedBlocks: Int, worstRowOps: Long) -> Unit)?,
        onFrame: ((Int) -> Unit)? = null,
        policy: BudgetPolicy = BudgetPolicy.EQUAL_SHARE,
        guard: RunGuard? = null,
    ): CompressedAttempt {
        val enc = CuBlockEncoder()
        val iFlags = gopIFlags(gop, stays.size)
        var bytes = 0L
        var runStatMs = 0L
        var prev: ByteArray? = null
        for (i in stays.indices) {
            // Checked once per frame, so a cancelled run stops before encoding the next frame.
            requireActive(guard)
            GenerationPulse.tick()
            val maxPayload = when (policy) {
                BudgetPolicy.EQUAL_SHARE -> {
                    val lens = stays.size - i
                    val b = (cap - bytes) / lens
                    // Even split of what is left: cap 1000, 400 used and 3 frames to go gives 200
                    // bytes per frame; under 179 the attempt is abandoned before encoding.
                    if (b < 179L) return CompressedAttempt(false, bytes)
                    b
                }
                BudgetPolicy.NATURAL -> Long.MAX_VALUE
            }
            val isI = iFlags[i]
            val planes = cursor.read(i)
            val payload = enc.encodeFrame(
                planes.y, planes.cb, planes.cr, isI, qscale,
                if (policy == BudgetPolicy.NATURAL) Int.MAX_VALUE else maxPayload.toInt(),
                60000L,
            ) ?: return CompressedAttempt(false, bytes)
            val codedBlocks = enc.lastCodedBlocks
            val worstRowOps = enc.lastWorstRowOps
            // The 50 ms floor also keeps runStatMs positive after any counted record.
            val stay = stays[i].coerceAtLeast(50L)
            val zeroMaskP = !isI && CuEncoder.isZeroMaskPFrame(payload)
            // Compared with the last counted payload, because prev is not updated when a frame
            // merges.
            val duplicate = prev?.let { it.size == payload.size && it.contentEquals(payload) } == true
            // Merging needs a counted record before it (runStatMs > 0) and the merged stay must
            // not pass 60 s, so a long static run still opens a new record every 60 s.
            val mergeIntoPrevious = (zeroMaskP || duplicate) &&
                runStatMs > 0L &&
                runStatMs + stay <= 60_000L
            onPayload?.invoke(payload, stay, i, isI, codedBlocks, worstRowOps)
            onFrame?.invoke(i)
            if (mergeIntoPrevious) {
                runStatMs += stay
            } else {
                // Each record costs its payload plus 10 bytes; merged frames add nothing.
                bytes += (payload.size + 10).toLong()
                prev = payload
                runStatMs = stay
            }
            // Checked after adding, so the returned bytes may exceed cap on a miss.
            if (bytes > cap) return CompressedAttempt(false, bytes)
        }
        return CompressedAttempt(true, bytes)
    }

    /** 预算超限时给用户的说明文案。 */
    internal fun budgetMessage(tier: BLEConstants.GenTier, e: CuEncoder.BudgetExceededException, frameBytes: Long = 115_200L, frameCount: Int = 0): String {
        val capMb = e.budgetBytes / (1024.0 * 1024.0)
        // No record written and nothing used means even qscale 255 did not fit.
        if (e.recordCount == 0 && e.usedBytes <= 0L) {
            val need = if (e.needBytes > 0L) "，最粗档实测需要 %.2fMB".format(e.needBytes / (1024.0 * 1024.0)) else ""
            val perFrame = if (frameCount > 0) "；%d 帧时每帧只剩约 %sKB".format(frameCount, TextTimeline.perFrameKbText((e.budgetBytes / frameCount).toInt())) else ""
            val capText = "（可用 %.2fMB%s%s）。".format(capMb, need, perFrame)
            return "素材超出 ${tier.label} 档容量：连最粗档 qscale=255 都装不下${capText}请提高播放倍速、裁短一段，或切换到 32M 档。"
        }
        return "超出 ${tier.label} 档容量 (%.2fMB/%.0fMB, 已写入 %d 条记录, 上限约 %d 条)。"
            .format(e.usedBytes / (1024.0 * 1024.0), capMb, e.recordCount, tier.maxRecordsOf(frameBytes)) +
            "请减少帧数、提高播放倍速(减少重复帧)，或切换到 32M 档。"
    }

    private fun result(
        writer: CuEncoder.Writer, file: File,
        shownFrames: Int,
        sourceFrames: Int = shownFrames,
        droppedFrames: Int = 0, ceilingDelayMs: Long = 50L, codec: Int = 0,
        frameDiagnostics: List<String> = emptyList(),
        mode: Int? = null,
    ): CuGenerationResult = CuGenerationResult(
        true, file, writer.recordCount, file.length(), writer.totalDurationMs,
        null, sourceFrames, shownFrames, droppedFrames, writer.mergedCount, ceilingDelayMs, codec, mode,
        frameDiagnostics = frameDiagnostics,
    )

    internal fun fail(msg: String): CuGenerationResult =
        CuGenerationResult(success = false, error = msg)

    private fun abort(w: CuEncoder.Writer?, out: File, msg: String): CuGenerationResult {
        // The writer is closed before the partial output file is deleted.
        w?.close(); out.delete()
        return fail(msg)
    }

    class CompressedAttempt(val fits: Boolean, val bytes: Long)

    class ProbeRun(val bytes: Long, val fits: Boolean)

    /** 在黑底 240×240 画布上绘制 Movie 在 [t] 时刻的中心正方形画面。 */
    internal fun renderMovieFrame(movie: Movie, t: Long): Bitmap {
        val bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        /**
         * Time wraps around the movie length; max(1) avoids modulo by zero when the duration is 0.
         */
        movie.setTime((t % max(1L, movie.duration().toLong())).toInt())
        val mWidth = movie.width().toFloat()
        val mHeight = movie.height().toFloat()
        if (mWidth > 0 && mHeight > 0) {
            val crop = FrameGeometry.centerCropRect(movie.width(), movie.height())
            val cropW = crop[2].toFloat()
            if (cropW > 0) {
                canvas.save()
                // 1) 中心正方形裁剪 2) 缩放到 240×240
                val scale = 240f / cropW
                canvas.scale(scale, scale)
                // Applied after scale, so the offset is in movie pixels: a 320×240 movie with
                // cropW 240 shifts left by 40.
                canvas.translate(-(mWidth - cropW) / 2f, -(mHeight - cropW) / 2f)
                movie.draw(canvas, 0f, 0f)
                canvas.restore()
            }
        }
        return bmp
    }

    // ==================== 通用工具方法 ====================

    internal fun loadAndResizeBitmap(context: Context, uri: Uri): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        return try {
            // The first pass only reads the size and consumes the stream, so a second stream is
            // opened to decode.
            val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
            boundsStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            val rawWidth = options.outWidth
            val rawHeight = options.outHeight

            val inSampleSize = calculateInSampleSize(rawWidth, rawHeight, 240, 240)
            val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            val source = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: return null
            val scaled = Bitmap.createScaledBitmap(source, 240, 240, true)
            // createScaledBitmap can return the same instance when the size already matches;
            // recycling it then would free the result.
            if (scaled != source) source.recycle()
            scaled
        } catch (e: Exception) {
            logE("加载图片失败", e)
            null
        }
    }

    internal fun toYcbcr420(bitmap: Bitmap): Ycbcr420Planes {
        // 57600 = 240×240 luma samples; each chroma plane is 120×120 = 14400. The buffers live on
        // the object and are passed again on every later call.
        val pixels = ycbcrPixels?.takeIf { it.size == 57600 }
            ?: IntArray(57600).also { ycbcrPixels = it }
        val y = planesY ?: ByteArray(57600).also { planesY = it }
        val cb = planesCb ?: ByteArray(14400).also { planesCb = it }
        val cr = planesCr ?: ByteArray(14400).also { planesCr = it }
        return fillYcbcr420(bitmap, y, cb, cr, pixels)
    }

}

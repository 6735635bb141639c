package com.fenranix.cuso4__v1.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.IOException

class CuFileGenerator {

    fun interface RunGuard {
        fun isActive(): Boolean
    }

    class Ycbcr420Planes(val y: ByteArray, val cb: ByteArray, val cr: ByteArray)

    /**
     * 240×240 位图 → YCbCr 4:2:0：Y 全分辨率，Cb/Cr 取 2×2 块平均后 120×120。
     */
    internal fun fillYcbcr420(bitmap: Bitmap, y: ByteArray, cb: ByteArray, cr: ByteArray, pixels: IntArray): Ycbcr420Planes {
        /**
         * The bitmap must be at least 240×240. pixels and y need 57600 entries, and cb and cr need
         * 14400.
         */
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240)
        for (i in 0 until 240 * 240) {
            val p = pixels[i]
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            // Luma weights 77+150+29 sum to 256, and adding 128 rounds to nearest before shr 8.
            // For white: (255*256+128) shr 8 = 255.
            y[i] = ((r * 77 + g * 150 + b * 29 + 128) shr 8).coerceIn(0, 255).toByte()
        }
        for (row in 0 until 120) {
            for (col in 0 until 120) {
                var sumR = 0
                var sumG = 0
                var sumB = 0
                for (dy in 0 until 2) {
                    for (dx in 0 until 2) {
                        val p = pixels[(row * 2 + dy) * 240 + (col * 2 + dx)]
                        sumR += (p shr 16) and 0xff
                        sumG += (p shr 8) and 0xff
                        sumB += p and 0xff
                    }
                }
                // Averages the 2×2 block that this chroma sample covers; integer division
                // truncates.
                val r = sumR / 4
                val g = sumG / 4
                val b = sumB / 4
                val idx = row * 120 + col
                // Each row of chroma weights sums to zero, so grey pixels give 128 in both planes.
                // For r=g=b=100: (0+128) shr 8 = 0, plus 128 = 128.
                cb[idx] = (((r * -43 - g * 85 + b * 128 + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                cr[idx] = (((r * 128 - g * 107 - b * 21 + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            }
        }
        /**
         * Wraps the caller's arrays without copying, so they can be reused across frames.
         */
        return Ycbcr420Planes(y, cb, cr)
    }

    private fun calculateInSampleSize(rawWidth: Int, rawHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (rawHeight <= reqHeight && rawWidth <= reqWidth) {
            return 1
        }
        val halfHeight = rawHeight / 2
        val halfWidth = rawWidth / 2
        // Doubles while the halved size still meets the request. For 1000×1000 to 240×240: 500/1,
        // then 500/2 = 250, both at least 240, so the result is 4.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /** 位图绘制到黑底 240×240 画布后转为大端 RGB565 字节。 */
    fun bitmapToRgb565(bitmap: Bitmap): ByteArray {
        val out = ByteArray(240 * 240 * 2)
        val canvasBitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        // Areas the bitmap leaves uncovered stay black. It is drawn unscaled at the top-left, so
        // anything past 240 is cropped.
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val pixels = IntArray(240 * 240)
        canvasBitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240)
        canvasBitmap.recycle()
        var offset = 0
        for (i in 0 until 240 * 240) {
            val p = pixels[i]
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            val rgb565 = ((r shr 3) shl 11) or ((g shr 2) shl 5) or (b shr 3)
            // High byte first. Pure red gives 0xF800, written as F8 00.
            out[offset++] = ((rgb565 shr 8) and 0xff).toByte()
            out[offset++] = (rgb565 and 0xff).toByte()
        }
        return out
    }

    fun displayCeilingFor(srcDelaysMs: List<Long>, speedPct: Int, userBytes: Long): Long {
        return 50L
    }

    /** 视频生成时长上限（分钟）。 */
    internal val VIDEO_TIME_BUDGET_MINUTES: Long
        get() = 3L

    enum class BudgetPolicy {
        EQUAL_SHARE,
        NATURAL,
    }

    interface BulkFrameMaterializer {
        @Throws(IOException::class)
        fun materializeAll(
            slots: List<FramePacer.Slot>,
            store: FrameStore,
            guard: RunGuard,
            onProgress: (Int, Int) -> Unit,
        ): Boolean
    }

    class CompressedAttempt(val fits: Boolean, val bytes: Long)

    data class CuGenerationResult(
        val success: Boolean,
        val file: File? = null,
        val recordCount: Int = 0,
        val fileSize: Long = 0L,
        val durationMs: Long = 0L,
        val error: String? = null,
        val sourceFrames: Int = 0,
        val shownFrames: Int = 0,
        val droppedFrames: Int = 0,
        val mergedCount: Int = 0,
        val ceilingDelayMs: Long = 50L,
        val codec: Int = 0,
        val mode: Int? = null,
        val tierCode: Int? = null,
        val frameDiagnostics: List<String> = emptyList(),
    ) {
        val dropsFrames: Boolean
            get() = droppedFrames > 0
    }

    /** 只允许从 0 起按顺序逐帧读取。 */
    class FrameCursor(private val frames: Int, private val source: FrameSource) {
        private var at = 0

        fun read(i: Int): Ycbcr420Planes {
            // The order check comes first, and at advances only after both checks pass.
            require(i == at) { "FrameCursor 必须顺序读取: 期望 $at, 实际 $i" }
            require(i >= 0 && i < frames) { "帧号越界: $i" }
            at++
            return source.planeAt(i)
        }

        /**
         * Allows a new pass to start again from frame 0.
         */
        fun reset() {
            at = 0
        }
    }

    /** 显示时长（ms）默认 50ms。 */
    data class FrameInfo(val uri: Uri, val displayName: String, val delayMs: Long = 50L)

    interface FrameMaterializer {
        @Throws(IOException::class)
        fun materialize(srcIndex: Int, slotIndex: Int, store: FrameStore): Boolean
    }

    interface FrameSource {
        fun planeAt(i: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(i: Int): ByteArray
    }

    /** [slotIndex] = 哪个显示槽位无画面。 */
    class FrameUnavailableException(val slotIndex: Int, message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面") : Exception(message)

}

/*
 * Draws one 240×240 RGB565 frame at a time, pushed in by the caller through showFrame or
 * showBlank, as a centred square whose side is the view's shorter side. Each frame is copied into
 * a private buffer and converted to ARGB by CuDecoder into a reused pixel array. That array is
 * then written into a single reused bitmap. onDraw draws the bitmap with a paint whose colour
 * filter carries the brightness, turned by whole quarter turns when asked. The rotation and
 * brightness setters redraw only when the normalised value actually changes.
 */
package com.fenranix.cuso4__v1.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenranix.cuso4__v1.util.CuDecoder
import java.util.Arrays

/**
 * `.cu` 逐帧「视频」的画面播放画布。
 *
 * 把 [CuDecoder] 产出的 240×240 RGB565 帧映射为 [Bitmap] 整屏绘制。它**只是画布**，播放循环由
 * 调用方驱动。
 *
 *  - **亮度** → [ColorMatrix] 乘系数、[Paint.setColorFilter]：绘制时缩放，**不遍历像素**。
 *  - 画面居中绘制为方块，边长取 View 的短边，可按 [rotationQuarter] 旋转。
 */
class CuPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Buffers are sized once for 240×240 frames: 115200 bytes is 240×240 pixels at 2 bytes each in
     * RGB565, and 57600 ints is one ARGB int per pixel. They are reused for every frame, so
     * drawing a frame allocates nothing.
     */
    private val frame565 = ByteArray(115200)
    private val argb = IntArray(57600)
    private val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()

    /** 顺时针旋转 90° 的次数（0..3），绕 View 中心旋转。 */
    var rotationQuarter: Int = 0
        set(value) {
            // Normalises any integer, negatives included, into 0..3: for example -1 gives ((-1 %
            // 4) + 4) % 4 = 3, and 6 gives 2.
            val r = ((value % 4) + 4) % 4
            if (r != field) { field = r; invalidate() }
        }

    /** 亮度系数（0.0..1.0，映射时再混入 [MIN_VISIBLE]）。 */
    var brightness: Float = 1.0f
        set(value) {
            val c = value.coerceIn(0f, 1f)
            if (c != field) { field = c; applyBrightnessFilter(); invalidate() }
        }

    init {
        setBackgroundColor(Color.BLACK)
        // Builds the filter here so that the first draw already uses the default brightness of
        // 1.0.
        applyBrightnessFilter()
    }

    /** 画一帧：[src565] 为 240×240 的 RGB565 字节，共 115200 字节。 */
    fun showFrame(src565: ByteArray) {
        require(src565.size == 115200) { "帧长度必须是 115200, 实际 ${src565.size}" }
        System.arraycopy(src565, 0, frame565, 0, frame565.size)  // 防调用方改写
        CuDecoder.rgb565ToArgb( frame565, argb)
        bitmap.setPixels(argb, 0, 240, 0, 0, 240, 240)
        invalidate()
    }

    /** 全黑一帧（播放前或无帧时清屏）。 */
    fun showBlank() {
        Arrays.fill(argb, Color.BLACK)
        bitmap.setPixels(argb, 0, 240, 0, 0, 240, 240)
        invalidate()
    }

    /** 把 [brightness] 混入 ColorMatrix：RGB 乘系数，alpha 保留 1。[MIN_VISIBLE] 把系数夹到最小可见。 */
    private fun applyBrightnessFilter() {
        // Maps 0..1 linearly onto MIN_VISIBLE..1: brightness 0 gives 0.05, 0.5 gives 0.525 and 1
        // gives 1.
        val v = brightness * (1f - MIN_VISIBLE) + MIN_VISIBLE
        val cm = ColorMatrix()
        cm.setScale(v, v, v, 1f)
        paint.colorFilter = ColorMatrixColorFilter(cm)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 居中方块，边长取短边
        val s = minOf(width, height).toFloat()
        // Skips drawing before layout, while width or height is still zero.
        if (s <= 0f) return
        val x = (width - s) / 2f
        val y = (height - s) / 2f
        dst.set(x, y, x + s, y + s)

        if (rotationQuarter == 0) {
            canvas.drawBitmap(bitmap, null, dst, paint)
            return
        }
        val save = canvas.save()
        // The target square is centred on the view, so turning about the view centre rotates the
        // image in place inside that same square.
        canvas.rotate(90f * rotationQuarter, width / 2f, height / 2f)
        canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restoreToCount(save)
    }

    private companion object {
        /** 最小可见亮度，防画面彻底熄灭。 */
        const val MIN_VISIBLE = 0.05f
    }
}

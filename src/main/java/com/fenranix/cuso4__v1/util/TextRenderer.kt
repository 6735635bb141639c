package com.fenranix.cuso4__v1.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.Closeable
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Renders a [TextSpec] into 240×240 frames via the platform
 * [Paint]/[StaticLayout]/[Canvas]. Implements [CuFileGenerator.FrameSource] so
 * frames can be encoded on demand.
 *
 * When [TextSpec.typing] is set, [drawPage] reveals one more grapheme cluster per
 * frame index.
 */
class TextRenderer(private val spec: TextSpec) : CuFileGenerator.FrameSource, Closeable {

    private val size = 240

    private val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = spec.textColorArgb
        textSize = spec.fontSizePx.toFloat()
        typeface = typefaceOf(spec)
        isFakeBoldText = spec.bold && !typeface.isBold
        textSkewX = if (spec.italic && !typeface.isItalic) ITALIC_SKEW else 0f
    }

    private val frameBitmap: Bitmap =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val canvas: Canvas = Canvas(frameBitmap)

    // --- page layout cache, keyed by the laid-out text ---
    private var cachedLayout: StaticLayout? = null
    private var cachedLayoutText: String? = null

    // --- horizontal scroll strip, measured in chunks of clusters ---
    private val clusters: List<String> = GraphemeClusters.split(contentOf(spec))
    private val chunks: List<String> = if (clusters.isEmpty()) {
        emptyList()
    } else {
        // Each chunk is measured on its own and rounded up, so the strip width is the sum of
        // per-chunk ceilings, not one whole-line measure.
        clusters.chunked(CHUNK_CLUSTERS) { it.joinToString("") }
    }
    private val chunkWidths: IntArray = IntArray(chunks.size) { i ->
        ceil(paint.measureText(chunks[i])).toInt()
    }
    private val chunkOffsets: IntArray = TextTimeline.chunkOffsets(chunkWidths)
    /**
     * The last offset is the total strip width; 0 when there is no text.
     */
    val lineWidthPx: Int = chunkOffsets.lastOrNull() ?: 0

    // --- vertical column strip (vertical directions; one cluster per row) ---
    private val verticalClusters: List<String> = clusters
    private val verticalOffsets: IntArray = kotlin.run {
        val fm = paint.fontMetrics
        // Same row height as lineHeightPx, so every vertical row is equally tall.
        val rowHeight = ceil(fm.descent - fm.ascent).toInt() +
            ceil(fm.leading).toInt().coerceAtLeast(0)
        val heights = IntArray(verticalClusters.size) { rowHeight }
        TextTimeline.chunkOffsets(heights)
    }
    val verticalExtentPx: Int = verticalOffsets.lastOrNull() ?: 0

    /** Height of one text row, px. */
    val lineHeightPx: Int = kotlin.run {
        val fm = paint.fontMetrics
        ceil(fm.descent - fm.ascent).toInt() + ceil(fm.leading).toInt().coerceAtLeast(0)
    }
    private var scrollTravelPx: Int = 1
    private var scrollFrames: Int = 1
    private var seamless: Boolean = spec.seamless

    // --- reusable YCbCr 4:2:0 plane buffers for encoding ---
    private val genY = ByteArray(size * size)
    private val genCb = ByteArray((size / 2) * (size / 2))
    private val genCr = ByteArray((size / 2) * (size / 2))
    private val genPixels = IntArray(size * size)

    // --- reusable preview buffers (thumbnails / progress preview) ---
    private val previewPlanes = CuFileGenerator.Ycbcr420Planes(
        ByteArray(size * size),
        ByteArray((size / 2) * (size / 2)),
        ByteArray((size / 2) * (size / 2)),
    )
    /**
     * Preview arrays are separate from the gen* buffers, so a preview leaves the encoder arrays
     * untouched. Both paths still draw into the shared frameBitmap.
     */
    private val previewPixels = IntArray(size * size)
    private val previewArgbPixels = IntArray(size * size)
    /**
     * One header byte plus the Y, Cb and Cr planes: 1 + 57600 + 14400 + 14400 = 86401 bytes.
     */
    private val previewPayload = ByteArray(1 + size * size * 3 / 2)
    private val previewRaw565 = ByteArray(size * size * 2)

    /**
     * Returns a [TextTimeline.PageMeasurer] that lays the page out at the candidate
     * font size with the same [buildLayout] the renderer draws from.
     */
    fun measurer(): TextTimeline.PageMeasurer = TextTimeline.PageMeasurer { pageText, fontSizePx ->
        val savedSize = paint.textSize
        // Both the layout and the line widths read here are at the candidate size. The size is
        // restored afterwards so later frames draw at the spec's size.
        paint.textSize = fontSizePx.toFloat()
        val layout = buildLayout(pageText, fontSizePx)
        val metrics = TextTimeline.PageMetrics(
            layout.lineCount,
            layout.height,
            // The widest wrapped line.
            (0 until layout.lineCount)
                .maxOfOrNull { layout.getLineWidth(it).roundToInt() } ?: 0,
        )
        paint.textSize = savedSize
        metrics
    }

    /** Page metrics of the spec's `text` at its configured font size. */
    fun measureCurrent(): TextTimeline.PageMetrics = measurer().measure(spec.text, spec.fontSizePx)

    /** Length of the scrolled axis: the column height for vertical directions, else the strip width. */
    fun scrollExtentPx(): Int =
        if (spec.direction.vertical) verticalExtentPx else lineWidthPx

    /**
     * Configures the scroll geometry: the per-frame travel in pixels, the number of
     * frames, and whether the strip wraps seamlessly. Travel and frames are at least 1.
     */
    fun configureScroll(travelPx: Int, frames: Int, seamlessLoop: Boolean) {
        // Zero or negative input still yields at least 1 px of travel and 1 frame.
        scrollTravelPx = travelPx.coerceAtLeast(1)
        scrollFrames = frames.coerceAtLeast(1)
        seamless = seamlessLoop
    }

    /**
     * Clears the frame canvas to the background colour and draws [spec]'s content for
     * [index]: a [TextTimeline.Mode.PAGE] draws its laid-out page, any other mode draws
     * the scroll strip.
     */
    fun render(index: Int) {
        // Clears the previous frame; scroll modes draw only glyphs and would leave old pixels
        // behind.
        canvas.drawColor(spec.backgroundArgb)
        if (spec.mode == TextTimeline.Mode.PAGE) {
            drawPage(index)
        } else {
            drawScroll(index)
        }
    }

    override fun planeAt(index: Int): CuFileGenerator.Ycbcr420Planes {
        render(index)
        return CuFileGenerator.fillYcbcr420(
            frameBitmap, genY, genCb, genCr, genPixels
        )
    }

    override fun rasterAt(index: Int): ByteArray {
        render(index)
        return CuFileGenerator.bitmapToRgb565(frameBitmap)
    }

    override fun close() {
        cachedLayout = null
        cachedLayoutText = null
        // After close the bitmap is recycled, and the renderer must not render again.
        frameBitmap.recycle()
    }

    /**
     * Capacity estimate from the average cluster width of the strip and the row
     * height, without a full layout measure.
     */
    fun capacityHint(): TextTimeline.PageCapacity {
        if (clusters.isEmpty()) return TextTimeline.PageCapacity(0, 0, 0)
        // 480 px of strip over 24 clusters gives 20 px per cluster.
        val averageCharacterWidth = lineWidthPx.toDouble() / clusters.size.toDouble()
        return TextTimeline.pageCapacity(averageCharacterWidth, lineHeightPx)
    }

    /** Encoded I-frame byte size of this renderer's first frame. */
    fun probeIFrameBytes(): Int = CuFileGenerator.probeCompressedFrameBytes(planeAt(0))

    /** Decodes the [index]-th frame to packed ARGB for the on-screen preview.
     *  Raw-565 output is used as is; otherwise the YCbCr 4:2:0 planes are packed
     *  behind a one-byte header and decoded to RGB_565 before conversion. */
    fun previewArgb(index: Int, out: IntArray) {
        require(out.size >= size * size)
        if (spec.format == TextFormat.RAW_565) {
            // Fits only if the raster is at most 240 × 240 × 2 = 115200 bytes; copyInto throws
            // otherwise.
            rasterAt(index).copyInto(previewRaw565)
        } else {
            render(index)
            val planes = CuFileGenerator.fillYcbcr420(
                frameBitmap, previewPlanes.y, previewPlanes.cb,
                previewPlanes.cr, previewPixels,
            )
            val payload = previewPayload
            payload[0] = 1  // header byte
            planes.y.copyInto(payload, 1)
            planes.cb.copyInto(payload, 1 + planes.y.size)
            planes.cr.copyInto(payload, 1 + planes.y.size + planes.cb.size)
            CuDecoder.ycbcr420ToRgb565(payload, previewRaw565)
        }
        CuDecoder.rgb565ToArgb(previewRaw565, out)
    }

    /** Preview of the first frame scaled to a square of [maxPx] (clamped to 16..240). */
    fun thumbnailBitmap(maxPx: Int): Bitmap {
        val pixels = previewArgbPixels
        previewArgb(0, pixels)
        val full = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        full.setPixels(pixels, 0, size, 0, 0, size, size)
        val scaled = Bitmap.createScaledBitmap(full, maxPx.coerceIn(16, size), maxPx.coerceIn(16, size), true)
        // The caller owns the returned scaled bitmap; only the full-size intermediate is recycled
        // here.
        full.recycle()
        return scaled
    }

    private fun drawPage(index: Int) {
        val pageText = if (spec.typing) {
            // Index 0 reveals one cluster and each later frame one more, capped at the cluster
            // count: 5 clusters at index 7 shows all 5. coerceAtLeast(1) keeps the upper bound
            // from dropping below 1 on empty text, where coerceIn would throw.
            val revealed = (index + 1).coerceIn(1, clusters.size.coerceAtLeast(1))
            clusters.take(revealed).joinToString("")
        } else {
            contentOf(spec)
        }
        val layout = layoutFor(pageText)
        // Centres the page vertically; a page taller than the frame is pinned to the top rather
        // than shifted up. A 100 px layout starts at y = 70.
        val top = max(0, (size - layout.height) / 2)
        canvas.save()
        canvas.translate(0f, top.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws the scroll strip at the [index]-th frame's offset, clipped to the frame.
     * A [seamless] scroll draws [TextTimeline.copiesFor] copies of the strip so the
     * wrap stays filled; otherwise a single copy is drawn.
     */
    private fun drawScroll(index: Int) {
        // Each copy is drawn at its own shift, so the strip repeats across the wrap.
        val copies = if (seamless) TextTimeline.copiesFor(scrollTravelPx, size) else 1
        val fm = paint.fontMetrics
        for (copy in 0 until copies) {
            val offset = TextTimeline.scrollShift(
                spec.direction, index, scrollTravelPx, scrollFrames, seamless, copy,
            )
            if (spec.direction.vertical) {
                // A column renders one grapheme per row, each advancing on y.
                drawVerticalColumn(offset.toFloat())
            } else {
                // Centres the line box, then moves down by the ascent, which is negative. A 40 px
                // line with ascent −30 gives a baseline of 100 + 30 = 130.
                val baseline = (size - lineHeightPx) / 2f - fm.ascent
                drawChunks(offset.toFloat(), baseline)
            }
        }
    }

    /**
     * Draws a one-grapheme-per-row column at Y offset [yShift], clipped to the frame.
     * Only visible rows are drawn; blank clusters are skipped. Each cluster is centred
     * horizontally and vertically within its row.
     */
    private fun drawVerticalColumn(yShift: Float) {
        val fm = paint.fontMetrics
        // The strip moves by yShift, so the visible window starts at −yShift in strip coordinates.
        val range = TextTimeline.visibleChunks(verticalOffsets, -yShift.roundToInt(), size)
        canvas.save()
        canvas.clipRect(0, 0, size, size)
        for (v in range) {
            // Rows from the visible range may lie past the last cluster.
            val cluster = verticalClusters.getOrNull(v.index) ?: continue
            if (cluster.isBlank()) continue
            val rowH = verticalOffsets[v.index + 1] - verticalOffsets[v.index]
            val w = paint.measureText(cluster)
            val x = (size - w) / 2f
            val fontH = fm.descent - fm.ascent
            // Row top plus half the spare height above the font box. rowH equals lineHeightPx
            // here, so the middle term is 0.
            val baseline =
                v.index * lineHeightPx + yShift + (rowH - lineHeightPx) / 2f +
                (lineHeightPx - fontH) / 2f - fm.ascent
            canvas.drawText(cluster, x, baseline, paint)
        }
        canvas.restore()
    }

    private fun drawChunks(x0: Float, baseline: Float) {
        // Strip coordinates of the frame's left edge are −x0.
        val range = TextTimeline.visibleChunks(chunkOffsets, -x0.roundToInt(), size)
        canvas.save()
        canvas.clipRect(0, 0, size, size)
        for (v in range) {
            val chunk = chunks[v.index]
            if (chunk.isEmpty()) continue
            canvas.drawText(chunk, x0 + chunkOffsets[v.index], baseline, paint)
        }
        canvas.restore()
    }

    /**
     * The cache key is the text alone, because this path always lays out at spec.fontSizePx.
     * Measurer layouts at candidate sizes bypass the cache, so they never replace it.
     */
    private fun layoutFor(pageText: String): StaticLayout {
        cachedLayout?.let { l ->
            if (cachedLayoutText == pageText) return l
        }
        val built = buildLayout(pageText, spec.fontSizePx)
        cachedLayout = built
        cachedLayoutText = pageText
        return built
    }

    private fun buildLayout(pageText: String, fontSizePx: Int): StaticLayout {
        val savedSize = paint.textSize
        paint.textSize = fontSizePx.toFloat()
        // Wraps at the full 240 px frame width. Without include-pad the layout height has no extra
        // top/bottom padding, which the vertical centring in drawPage relies on.
        val layout = StaticLayout.Builder.obtain(pageText, 0, pageText.length, paint, size)
            .setAlignment(alignmentOf(spec.align))
            .setIncludePad(false)
            .setLineSpacing(0f, LINE_SPACING_MULTIPLIER)
            .build()
        paint.textSize = savedSize
        return layout
    }

    private companion object {
        /** Horizontal skew used for the italic slant. −0.25 ≈ 14° lean. */
        const val ITALIC_SKEW = -0.25f
        /** Line-spacing multiplier applied via [StaticLayout.Builder.setLineSpacing]. */
        const val LINE_SPACING_MULTIPLIER = 1.15f
        /** Graphemes per scroll chunk. */
        const val CHUNK_CLUSTERS = 48

        /** The text the canvas draws: the scroll form of the text in scroll mode, else the text itself. */
        fun contentOf(spec: TextSpec): String =
            if (spec.mode == TextTimeline.Mode.SCROLL) TextSpec.scrollTextOf(spec.text)
            else spec.text

        fun typefaceOf(spec: TextSpec): Typeface {
            val base = when (spec.fontFamily) {
                FontFamily.SANS -> Typeface.SANS_SERIF
                FontFamily.SERIF -> Typeface.SERIF
                FontFamily.MONO -> Typeface.MONOSPACE
            }
            val style = when {
                spec.bold && spec.italic -> Typeface.BOLD_ITALIC
                spec.bold -> Typeface.BOLD
                spec.italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            return Typeface.create(base, style)
        }

        /** Maps [TextAlign] to the corresponding [Layout.Alignment]. */
        fun alignmentOf(align: TextAlign): Layout.Alignment = when (align) {
            // NORMAL and OPPOSITE follow the paragraph direction, so in right-to-left text LEFT
            // aligns to the right edge.
            TextAlign.LEFT -> Layout.Alignment.ALIGN_NORMAL
            TextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
            TextAlign.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
    }
}

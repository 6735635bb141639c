/*
 * Pure timing and layout math for streaming text to a 240 px square screen, covering speed
 * snapping, delay parsing and formatting, per-tier frame budgets, scroll plans, per-frame offsets,
 * chunk visibility and page font fitting. A caller first builds a FrameBudget with frameBudget and
 * then passes it to scrollPlan. scrollPlan combines scrollTravel, snapSpeed, wantedFrames and
 * estimateBytesFor into one plan. Per-frame drawing then uses bresenhamOffset or scrollShift for
 * positions and chunkOffsets with visibleChunks to pick what to draw. Everything is stateless, so
 * the functions can be called in any order from any thread.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Pure timing and layout math for text streams: scroll plans, frame budgets, page fitting and
 * chunk visibility. Free of Android types.
 */
object TextTimeline {

    /** Screen edge length in px. */
    const val SCREEN_PX = 240

    /** Playback frame rate (Hz). */
    const val FRAME_RATE_FPS = 20

    /** Delay between frames at 20 FPS. */
    const val FRAME_DELAY_MS = 50L

    const val MIN_DELAY_MS = 50L

    /** Bounds for a user-entered typing delay. */
    const val MIN_TYPING_DELAY_MS = 50L
    const val MAX_TYPING_DELAY_MS = 3_600_000L

    /** Smooth scroll speed range shown to the user, in logical pixels per second. */
    const val SPEED_MIN_PX_PER_SEC = 20
    const val SPEED_MAX_PX_PER_SEC = 240
    const val SPEED_DEFAULT_PX_PER_SEC = 40
    const val SPEED_STEP_PX_PER_SEC = 20

    /** Round a requested speed to the 20 px/s granularity, clamped to the speed range. */
    fun snapSpeed(pxPerSec: Int): Int {
        val step = SPEED_STEP_PX_PER_SEC
        // Adding half a step before integer division rounds half up, so 29 becomes 20, 30 becomes
        // 40 and 250 becomes 260, which is then clamped to 240.
        val rounded = ((pxPerSec + step / 2) / step) * step
        return rounded.coerceIn(SPEED_MIN_PX_PER_SEC, SPEED_MAX_PX_PER_SEC)
    }

    /** Pixels moved per frame at the snapped speed. */
    fun stepOf(speedPxPerSec: Int): Int =
        (snapSpeed(speedPxPerSec) / FRAME_RATE_FPS).coerceAtLeast(1)

    /** Parses a seconds value (comma or dot decimal) into a clamped delay in ms; null if invalid. */
    fun typingDelayMsFromSeconds(text: String): Long? {
        // Accepts both "1,5" and "1.5" as 1.5 seconds, and surrounding whitespace is ignored.
        val seconds = text.trim().replace(',', '.').toDoubleOrNull()
        // NaN, infinities, zero and negative values are rejected with null instead of being
        // clamped.
        if (seconds != null && !seconds.isNaN() && !seconds.isInfinite() && seconds > 0.0) {
            // Sub-minimum values are raised rather than refused, so 0.01 s gives 10 ms, which
            // becomes 50 ms. 1.5 s gives 1500 ms.
            return (seconds * 1000.0).roundToLong().coerceIn(MIN_TYPING_DELAY_MS, MAX_TYPING_DELAY_MS)
        }
        return null
    }

    /** Formats a delay in ms as seconds, without trailing zeros. */
    fun secondsText(ms: Long): String {
        // Out-of-range input is clamped first, so the text always shows a delay the parser would
        // accept back.
        val clamped = ms.coerceIn(MIN_TYPING_DELAY_MS, MAX_TYPING_DELAY_MS)
        if (clamped % 1000L == 0L) {
            return (clamped / 1000L).toString()
        }
        // String.format uses the default locale, so the decimal separator follows it. For example,
        // 1500 ms formats to 1.500 before the trimming.
        var s = "%.3f".format(clamped / 1000.0)
        // The fraction is known to be nonzero here, so stripping zeros stops at a nonzero digit,
        // and 1.500 becomes 1.5.
        while (s.endsWith("0")) {
            s = s.dropLast(1)
        }
        return s.trimEnd('.')
    }

    /** Formats a byte count as KB with one decimal. */
    fun perFrameKbText(bytes: Int): String =
        "%.1f".format(bytes.coerceAtLeast(0) / 1024.0)

    /** Lowest page text size (px). */
    const val MIN_FONT_PX = 12
    /**
     * Scroll text sizes span 20 to 220 px, wider than the 12 to 60 px page range.
     */
    const val MIN_SCROLL_FONT_PX = 20
    const val MAX_SCROLL_FONT_PX = 220

    /** Largest page text size (px) tried by the auto-fit. */
    const val MAX_PAGE_FONT_PX = 60

    /** Scroll text longer than this (in grapheme clusters) is refused. */
    const val MAX_SCROLL_CHARS = 1_000

    /** Fallback per-frame sizes and the assumed average frame size relative to the I-frame. */
    const val DEFAULT_I_FRAME_BYTES = 9_400
    /**
     * With the default 5% margin, floorWithMargin turns this into (5400 × 105 + 99) / 100 = 5,670
     * bytes.
     */
    const val DEFAULT_COMPRESSED_FLOOR_BYTES = 5_400
    const val COMPRESSED_FLOOR_MARGIN_PCT = 5
    /**
     * Used by estimateBytes, this makes the default non-first frame cost 9400 × 0.78 = 7,332
     * bytes.
     */
    const val AVG_FRAME_RATIO_OF_I = 0.78

    /**
     * Gives the slider bounds for a mode, and fitPage's defaults match the PAGE range.
     */
    fun fontRange(mode: Mode): IntRange =
        if (mode == Mode.PAGE) MIN_FONT_PX..MAX_PAGE_FONT_PX
        else MIN_SCROLL_FONT_PX..MAX_SCROLL_FONT_PX

    /** Why scroll text is refused. */
    enum class Reject { EMPTY, TOO_LONG }

    /** Returns the reason the scroll text is refused, or null if it is acceptable. */
    fun checkScrollText(text: String): Reject? {
        // Whitespace-only text counts as empty, and this check runs before the length check, so
        // EMPTY takes priority.
        if (text.isBlank()) return Reject.EMPTY
        // The limit is on the GraphemeClusters count, not on String.length.
        if (GraphemeClusters.count(text) > MAX_SCROLL_CHARS) return Reject.TOO_LONG
        return null
    }

    /** How many frames fit one generation tier, and what limits that count. */
    data class FrameBudget(
        val maxFrames: Int,
        val capBytes: Long,
        val perFrameBytes: Int,
        val limit: Limit,
        /** The tier's slot capacity; 0 = unknown. */
        val tierCapacitySlots: Int = 0,
        /** Whether [perFrameBytes] is a hard floor rather than a planning average. */
        val perFrameIsFloor: Boolean = false,
    )

    /** What binds the stream length in a tier. */
    enum class Limit {
        /** The tier's slot count. */
        CAPACITY_SLOTS,

        /** The raw byte budget. */
        BYTE_BUDGET,

        /** The compressed byte budget. */
        COMPRESSED_BYTES,
    }

    /**
     * Frame budget for a tier: the byte cap divided by the per-frame cost (frame bytes plus 10 bytes
     * overhead), limited to the tier's slot count.
     */
    fun frameBudget(
        tier: BLEConstants.GenTier,
        iFrameBytes: Int = DEFAULT_I_FRAME_BYTES,
        compressed: Boolean = false,
    ): FrameBudget {
        // Clamping to 1 keeps the division below from dividing by 10 with a zero or negative frame
        // size.
        val i = iFrameBytes.coerceAtLeast(1)
        // Compressed tiers take their cap from CuRepresentation.capBase. Raw tiers reserve 16
        // bytes of the user budget.
        val cap = if (compressed) CuRepresentation.capBase(tier.userBytes)
        else tier.userBytes - 16L
        // Each frame costs its bytes plus 10. For example, userBytes 100,016 uncompressed gives a
        // cap of 100,000, and 100,000 / 9,410 gives 10 frames.
        val byBudget = (cap / (i + 10)).toInt()
        // Bytes bind only when they allow strictly fewer frames than there are slots. A tie is
        // reported as CAPACITY_SLOTS.
        return if (byBudget < tier.capacitySlots) {
            FrameBudget(
                byBudget,
                cap,
                i,
                if (compressed) Limit.COMPRESSED_BYTES else Limit.BYTE_BUDGET,
                tier.capacitySlots,
            )
        } else {
            // Byte headroom covers the full slot count — frames = slot capacity.
            FrameBudget(tier.capacitySlots, cap, i, Limit.CAPACITY_SLOTS, tier.capacitySlots)
        }.let {
            // maxFrames is floored at 1 even when the cap cannot pay for one frame.
            // perFrameIsFloor follows compressed, so estimateBytesFor charges compressed plans a
            // flat cost per frame.
            it.copy(
                maxFrames = it.maxFrames.coerceAtLeast(1),
                perFrameIsFloor = compressed,
            )
        }
    }

    /** Per-frame floor for budgeting: the given size plus a percentage margin, rounded up. */
    fun floorWithMargin(bytes: Int, marginPct: Int = COMPRESSED_FLOOR_MARGIN_PCT): Int =
        ((bytes.coerceAtLeast(1) * (marginPct.coerceAtLeast(0) + 100L) + 99L) / 100L).toInt()

    /** Estimated bytes of an n-frame playback, never above the budget's byte cap. */
    fun estimateBytesFor(budget: FrameBudget, frames: Int): Long =
        if (frames <= 0) 0L
        // Floor basis: every frame costs exactly the per-frame size; otherwise the blended estimate.
        else if (budget.perFrameIsFloor) minOf(frames.toLong() * budget.perFrameBytes, budget.capBytes)
        else minOf(estimateBytes(frames, budget.perFrameBytes), budget.capBytes)

    /**
     * forward decides both the sign of scrollShift and whether scrollTravel adds an extra screen.
     */
    enum class Direction {
        LEFT, RIGHT, UP, DOWN;

        val vertical: Boolean get() = this == UP || this == DOWN

        /** RIGHT and DOWN run forward; LEFT and UP run in reverse. */
        val forward: Boolean get() = this == RIGHT || this == DOWN
    }

    /**
     * Selects the font range in fontRange.
     */
    enum class Mode { PAGE, SCROLL }

    /** A note attached to a plan so the user sees the tradeoff. */
    enum class Note {
        /** More frames were wanted than the budget holds; the frame count was capped. */
        FPS_LOWERED,

        /** The text scrolls as a single non-repeating pass. */
        SINGLE_PASS,
    }

    /** A resolved playback plan: frame count, per-frame delay, pixel step and byte estimate. */
    data class ScrollPlan(
        val direction: Direction,
        val frames: Int,
        /** Pixel step per frame. */
        val stepPx: Int,
        val delayMs: Long,
        /** Logical travel for the whole cycle. */
        val travelPx: Int,
        val totalMs: Long,
        val requestedSpeedPxPerSec: Int,
        val speedPxPerSec: Int,
        val estimatedBytes: Long,
        /** Scroll text repeats without a blank gap; false for a single non-repeating pass. */
        val seamless: Boolean,
        val notes: List<Note>,
        /** Effective playback rate ×10. */
        val fpsX10: Int,
    ) {
        /**
         * Derived from notes, so it stays consistent with what the user is shown.
         */
        val fpsLowered: Boolean get() = notes.contains(Note.FPS_LOWERED)
    }

    /** Resolve one smooth scroll cycle. */
    fun scrollPlan(
        extentPx: Int,
        speedPxPerSec: Int,
        direction: Direction,
        budget: FrameBudget,
        seamless: Boolean = true,
    ): ScrollPlan {
        // Worked example: extent 400, speed 40, RIGHT and maxFrames 10. Travel is 400 and the step
        // is 2, so 200 frames are wanted. That is capped to 10 frames with a 1000 ms delay and a
        // 40 px step. With maxFrames 1000, the plan instead keeps 200 frames at 50 ms, which is 20
        // fps.
        val travel = scrollTravel(extentPx, direction)
        val snapped = snapSpeed(speedPxPerSec)
        val wanted = wantedFrames(travel, snapped)
        // True when more frames are wanted than the budget holds, and this produces the
        // FPS_LOWERED note.
        val overBudget = wanted > budget.maxFrames
        val capped = wanted.coerceAtMost(budget.maxFrames).coerceAtLeast(1)
        // The delay is stretched so the capped frame count still covers the travel at the snapped
        // speed. The 50 ms floor caps playback at 20 fps, so a plan can run slower than requested.
        val delay = (travel * 1_000.0 / (snapped.toDouble() * capped))
            .roundToLong().coerceAtLeast(FRAME_DELAY_MS)
        // This is the speed actually achieved after capping, rounding and the delay floor. It can
        // differ from requestedSpeedPxPerSec.
        val actualSpeed = (travel * 1_000.0 / (capped.toDouble() * delay)).roundToInt()
        // Ten times frames per second, so 50 ms gives 200, shown as 20.0, and 1000 ms gives 10.
        val fpsX10 = (10_000.0 / delay.toDouble()).roundToInt()
        // Notes always appear in this order, with FPS_LOWERED before SINGLE_PASS.
        val notes = buildList {
            if (overBudget) add(Note.FPS_LOWERED)
            if (!seamless) add(Note.SINGLE_PASS)
        }
        return ScrollPlan(
            direction = direction,
            frames = capped,
            // Rounded rather than truncated division.
            stepPx = ((travel.toLong() + capped / 2) / capped).toInt().coerceAtLeast(1),
            delayMs = delay,
            travelPx = travel,
            totalMs = capped.toLong() * delay,
            requestedSpeedPxPerSec = snapped,
            speedPxPerSec = actualSpeed,
            estimatedBytes = estimateBytesFor(budget, capped),
            seamless = seamless,
            notes = notes,
            fpsX10 = fpsX10,
        )
    }

    /** Logical travel for one scroll cycle: the extent, plus one screen for reverse directions. */
    fun scrollTravel(extentPx: Int, direction: Direction): Int =
        extentPx.coerceAtLeast(1) + if (direction.forward) 0 else SCREEN_PX

    /** Frames needed to cover the travel at the speed's per-frame step, rounded. */
    fun wantedFrames(travelPx: Int, speedPxPerSec: Int): Int {
        // A non-positive travel is treated as 1 px, so at least one frame is always requested.
        val travel = travelPx.coerceAtLeast(1).toLong()
        // The step is the snapped speed over 20 fps, so 40 px/s gives 2 px per frame and 240 px/s
        // gives 12.
        val step = stepOf(speedPxPerSec).toLong()
        // Rounds half up, so a travel of 401 at a 2 px step gives (401 + 1) / 2 = 201 frames.
        return ((travel + step / 2) / step).toInt().coerceAtLeast(1)
    }

    /** Number of phrase copies needed to cover the viewport, between 2 and 64. */
    fun copiesFor(travelPx: Int, viewportPx: Int = SCREEN_PX): Int =
        if (travelPx <= 0) 2
        else (((viewportPx.coerceAtLeast(1) + travelPx - 1) / travelPx) + 1).coerceIn(2, 64)

    /** Rounded integer offset of [frameIndex] with [travelPx] spread evenly over [frames]. */
    fun bresenhamOffset(frameIndex: Int, travelPx: Int, frames: Int): Int {
        // The travel and count are widened to Long so that 2 × frame × travel cannot overflow Int.
        val travel = travelPx.coerceAtLeast(1).toLong()
        val count = frames.coerceAtLeast(1).toLong()
        // A single frame never moves.
        if (count == 1L) return 0
        val frame = frameIndex.coerceAtLeast(0).toLong()
        // Computes frame × travel / count rounded half up. With travel 400 over 3 frames, frames
        // 0, 1 and 2 give 0, 133 and 267. Frame index 3 would reach the full 400, and the clamp
        // keeps out-of-range indices within [0, travel].
        return ((2L * frame * travel + count) / (2L * count)).toInt().coerceIn(0, travel.toInt())
    }

    /** Pixel shift of phrase copy [copy] at [frameIndex]; wraps within the travel when seamless. */
    fun scrollShift(
        direction: Direction,
        frameIndex: Int,
        travelPx: Int,
        frames: Int,
        seamless: Boolean,
        copy: Int = 0,
    ): Int {
        val travel = travelPx.coerceAtLeast(1)
        val progress = bresenhamOffset(frameIndex, travel, frames)
        // When seamless, a progress equal to the travel wraps to 0, so the loop restarts without a
        // duplicate position.
        val offset = if (seamless) progress % travel else progress
        // Forward copy 0 starts at -travel and moves toward 0, and copy n is shifted by n travels.
        // In reverse, copy n starts at n × travel and moves toward negative values.
        return if (direction.forward) offset - travel + copy * travel
        else copy * travel - offset
    }

    /** Start x of each chunk on the phrase's virtual axis (cumulative advances). */
    fun chunkOffsets(chunkWidths: IntArray): IntArray {
        // The array holds one more entry than there are chunks, so entry i is chunk i's start and
        // the last entry is the total width. Negative widths count as 0, so [10, 20] gives [0, 10,
        // 30].
        val out = IntArray(chunkWidths.size + 1)
        for (index in chunkWidths.indices) {
            out[index + 1] = out[index] + chunkWidths[index].coerceAtLeast(0)
        }
        return out
    }

    /** Chunks whose run crosses the viewport x-range [0, viewportPx) at [offsetPx], each with its
     *  draw x relative to the viewport. */
    fun visibleChunks(
        offsets: IntArray,
        offsetPx: Int,
        viewportPx: Int = SCREEN_PX,
    ): List<ChunkDraw> {
        // Needs at least one chunk (two offsets) and a positive viewport width. Otherwise nothing
        // is drawn.
        if (offsets.size < 2 || viewportPx <= 0) return emptyList()
        val out = ArrayList<ChunkDraw>(4)
        for (index in 0 until offsets.size - 1) {
            // The draw x can be negative when a chunk is partly scrolled off the left edge.
            val start = offsets[index] - offsetPx
            // The interval is half-open. With offsets [0, 100, 300], offset 150 and viewport 240,
            // chunk 0 ends at -50 and is skipped, while chunk 1 is drawn at x = -50.
            if (offsets[index + 1] - offsetPx > 0 && start < viewportPx) out += ChunkDraw(index, start)
        }
        return out
    }

    /** A visible chunk's index and its draw x. */
    data class ChunkDraw(val index: Int, val xPx: Int)

    /** Chosen page text size (px), with the wrapped line count and height at that size. [fits] is
     *  false when even the smallest size overflows. */
    data class PageFit(val fontSizePx: Int, val lines: Int, val heightPx: Int, val fits: Boolean)

    /** Supplies wrapped-text metrics for a text at a font size. */
    fun interface PageMeasurer {
        /**
         * fitPage assumes the returned height does not decrease as the font size grows. Its binary
         * search depends on that.
         */
        fun measure(text: String, fontSizePx: Int): PageMetrics
    }

    /**
     * fitPage reads only lines and heightPx.
     */
    data class PageMetrics(val lines: Int, val heightPx: Int, val maxLineWidthPx: Int)

    /** Approximate page capacity from an average glyph advance and a line height. */
    data class PageCapacity(val charsPerLine: Int, val lines: Int, val approxChars: Int)

    /**
     * A non-positive advance or line height yields an all-zero capacity instead of dividing by
     * zero.
     */
    fun pageCapacity(avgAdvancePx: Double, lineHeightPx: Int): PageCapacity {
        if (avgAdvancePx <= 0.0 || lineHeightPx <= 0) return PageCapacity(0, 0, 0)
        /**
         * Truncates, so an advance of 12.5 gives 240 / 12.5 = 19.2, which becomes 19 characters
         * per line.
         */
        val charsPerLine = (SCREEN_PX / avgAdvancePx).toInt().coerceAtLeast(0)
        /**
         * Integer division, so a 30 px line height gives 8 lines, and with 19 characters per line
         * that is 152 characters.
         */
        val lines = (SCREEN_PX / lineHeightPx).coerceAtLeast(0)
        return PageCapacity(charsPerLine, lines, charsPerLine * lines)
    }

    /**
     * Largest size in [minPx..maxPx] at which [text] wraps to at most one screen of height, found by
     * binary search.
     */
    fun fitPage(text: String, measurer: PageMeasurer, minPx: Int = MIN_FONT_PX, maxPx: Int = MAX_PAGE_FONT_PX): PageFit {
        // Swapped bounds are tolerated by ordering them first.
        var lo = min(minPx, maxPx)
        var hi = max(minPx, maxPx)
        val atMax = measurer.measure(text, hi)
        // The largest size is checked first, so text that fits there costs one measurement.
        if (atMax.heightPx <= SCREEN_PX) return PageFit(hi, atMax.lines, atMax.heightPx, true)

        var best = lo
        var bestMetrics = measurer.measure(text, lo)
        // If the smallest size overflows, the result is reported with fits = false at that size,
        // and no search is done.
        if (bestMetrics.heightPx > SCREEN_PX) {
            // Even the smallest size overflows — report it as not fitting.
            return PageFit(lo, bestMetrics.lines, bestMetrics.heightPx, false)
        }
        // best always holds a size known to fit. The loop narrows until lo passes hi, leaving best
        // at the largest fitting size.
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            val m = measurer.measure(text, mid)
            // A fitting mid moves the search upward and an overflowing one moves it downward,
            // taking about log2(range) measurements.
            if (m.heightPx <= SCREEN_PX) { best = mid; bestMetrics = m; lo = mid + 1 } else hi = mid - 1
        }
        return PageFit(best, bestMetrics.lines, bestMetrics.heightPx, true)
    }

    /** Estimated playback bytes: one I-frame for a single frame, otherwise frames × the average
     *  frame size (I-frame × [AVG_FRAME_RATIO_OF_I]). */
    fun estimateBytes(frames: Int, iFrameBytes: Int = DEFAULT_I_FRAME_BYTES): Long =
        when {
            // A count of zero or less costs nothing.
            frames <= 0 -> 0L
            // A single frame is billed as a full I-frame. With more frames, each one is billed at
            // the blended average, so 10 default frames give 10 × 7,332 = 73,320 bytes.
            frames == 1 -> iFrameBytes.toLong()
            else -> (frames * (iFrameBytes * AVG_FRAME_RATIO_OF_I)).toLong()
        }
}

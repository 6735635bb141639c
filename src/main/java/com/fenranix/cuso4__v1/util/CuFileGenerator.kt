/*
 * Turns picture, GIF, video and text frame sequences into .cu animation files that fit the byte
 * budget of a chosen tier. Timed material is first paced into display slots and optionally
 * materialized into a FrameStore. It is then tried down a representation ladder (565 full frames,
 * 565 deltas, raw 4:2:0, compressed) until one pass fits; the compressed step searches a qscale
 * with equal-share probes and, failing that, uses a sampled rescue with a trimmed frame table.
 * Each pass writes through a CuEncoder.Writer that the caller finishes and closes, while a shared
 * Progress maps phases, passes and frames onto a 0..100 percentage that only rises. Failures come
 * back as a CuGenerationResult with a user message and the output file deleted, while cancellation
 * propagates.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.net.Uri
import android.util.Log
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * The object holds mutable state shared by every caller: the pixel and plane buffers reused by
 * toYcbcr420, so planes returned from one conversion are overwritten by the next.
 */
object CuFileGenerator {

    /** 把第 srcIndex 个源帧解码后写入 store 的第 slotIndex 个槽位。 */
    fun interface FrameMaterializer {
        /**
         * Returning false makes materializeFrames throw FrameUnavailableException for that slot.
         * An IOException propagates instead, and during runTimedMaterial's extraction step it
         * makes the run drop the cache and decode from the source.
         */
        @Throws(IOException::class)
        fun materialize(srcIndex: Int, slotIndex: Int, store: FrameStore): Boolean
    }

    /**
     * planeAt feeds the 4:2:0 and compressed passes, the latter always through FrameCursor in
     * ascending order, while rasterAt feeds the 565 passes. The index is the display-slot index
     * used by the stay table.
     */
    interface FrameSource {
        fun planeAt(i: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(i: Int): ByteArray
    }

    /**
     * slotIndex is zero-based while the default message counts from one, so slot 0 is reported as
     * the first display slot.
     */
    class FrameUnavailableException(
        val slotIndex: Int,
        message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面",
    ) : Exception(message)

    /**
     * Built by imageCapacity: the first two counts come from tier.maxRecordsOf with a per-frame
     * size, and the last is the tier's capacitySlots.
     */
    internal class ImageCapacity(val full565: Int, val raw420: Int, val compressed: Int)

    /** GIF 各帧时长；[fromGif] 为 false 时是读不到时的 100ms 单帧回退，[reason] 说明原因。 */
    class GifTiming(val delaysMs: List<Int>, val fromGif: Boolean, val reason: String?)

    /** 定时素材的排布：显示槽位、每槽时长（[stays]）、节拍计划与表示方式阶梯。 */
    class TimedMaterialPlan(
        val slots: List<FramePacer.Slot>,
        val stays: LongArray,
        val plan: FramePacer.Plan,
        val rep: CuRepresentation.RepPlan,
    )

    /** [planTimedMaterial] 的结果：可生成（[Ok]），或无帧 / 槽位超限 / 超容量。 */
    sealed class TimedPlanResult {
        object NoFrames : TimedPlanResult()
        /**
         * Returned before any capacity planning when pacing produces more slots than the caller's
         * maxSlots; both numbers are kept for the error text.
         */
        class TooManySlots(val slots: Int, val maxSlots: Int) : TimedPlanResult()
        /**
         * planRepresentation found no ladder for this slot count; budget carries the figures from
         * CuRepresentation.budgetOf for that count.
         */
        class OverCapacity(val budget: CuRepresentation.Budget) : TimedPlanResult()
        class Ok(val material: TimedMaterialPlan) : TimedPlanResult()
    }

    /**
     * 一次定时素材生成的全部输入（[runTimedMaterial]）：输出文件、档位、排布、按槽位取帧的来源、
     * 失败文案前缀；可选的帧缓存 [frameStore] 与把源帧物化进缓存的方式（逐槽 [materializer] 或整批
     * [bulkMaterializer]），以及取消检查 [guard]。
     */
    class TimedMaterial(
        val outputFile: File,
        val tier: BLEConstants.GenTier,
        val plan: TimedMaterialPlan,
        val source: FrameSource,
        val failureLabel: String,
        val materializer: FrameMaterializer? = null,
        val frameStore: FrameStore? = null,
        val bulkMaterializer: BulkFrameMaterializer? = null,
        val guard: RunGuard? = null,
    )

    /** 一趟编码写出的结果；[writer] 仍打开，由调用方 finish/close。[shownFrames] 为 0 时按计划帧数。 */
    class PassResult(
        val writer: CuEncoder.Writer,
        val bytes: Long,
        val codec: Int,
        val frameDiagnostics: List<String> = emptyList(),
        val shownFrames: Int = 0,
    )

    /**
     * 生成进度（0..100，只增不减）：每个阶段从当前进度推进到 [phaseStarted] 给的终点，阶段内按趟数均分，
     * 趟内按帧数推进；抽取帧缓存算作推进到 [EXTRACTION_PHASE_TO] 的一个阶段。
     */
    class Progress(private val onProgress: ((Int) -> Unit)?) {
        /**
         * Highest fraction reported so far. report only ever raises it, so a later phase or pass
         * that starts lower cannot move the percentage back.
         */
        private var at = 0.0
        /**
         * Last percentage delivered. Starting at -1 lets the first report of 0% reach the
         * callback, and an equal percentage is never sent twice.
         */
        private var reported = -1
        /**
         * The current phase spans from..to as fractions of the whole run; from is copied from at
         * when a phase starts.
         */
        private var from = 0.0
        private var to = 1.0
        private var passes = 1
        /**
         * Zero-based pass inside the phase. phaseStarted sets it to -1 so that the first
         * passStarted makes it 0.
         */
        private var pass = 0

        /**
         * Example: after extraction ends at 0.3, phaseStarted(0.65, 2) gives a range of 0.3..0.65
         * split into two slices of 0.175. A target below at is raised to at so a phase cannot run
         * backwards, and a pass count below 1 becomes 1 so the division below never divides by
         * zero.
         */
        fun phaseStarted(to: Double, passes: Int) {
            from = at
            this.to = maxOf(to, at)
            this.passes = passes.coerceAtLeast(1)
            pass = -1
        }

        /**
         * Once pass reaches passes - 1 it stays there, so extra passes (for example more than 16
         * qscale probes) keep reporting the start of the last slice instead of going past to.
         */
        fun passStarted() {
            if (pass < passes - 1) pass++
            report(from + (to - from) * pass / passes)
        }

        /**
         * Progress inside a pass is the slice start plus f of one slice. Example: a range of
         * 0..0.65 with 2 passes, in pass 0 with 50 of 100 frames done, gives 0.1625, which is 16%.
         * A total of zero or less counts as finished, and coerceAtLeast(0) keeps a call made
         * before passStarted inside the first slice.
         */
        fun frameDone(done: Int, total: Int) {
            val f = if (total <= 0) 1.0 else (done.toDouble() / total).coerceIn(0.0, 1.0)
            report(from + (to - from) * (pass.coerceAtLeast(0) + f) / passes)
        }

        /**
         * total is not used here. Extraction is a one-pass phase ending at EXTRACTION_PHASE_TO,
         * and its frame counts arrive through extractionProgress.
         */
        fun extractionStarted(total: Int) {
            phaseStarted(EXTRACTION_PHASE_TO, 1)
            passStarted()
        }

        fun extractionProgress(done: Int, total: Int) = frameDone(done, total)

        /**
         * Jumps to the end of the extraction phase even when the materializer reported fewer
         * frames than planned.
         */
        fun extractionFinished() = report(to)

        fun done() = report(1.0)

        /**
         * Converts to a truncated percentage clamped to 0..100 and calls onProgress only when it
         * grows. Example: 0.1625 reports 16, and a following 0.169 is suppressed because it is
         * still 16.
         */
        private fun report(fraction: Double) {
            if (fraction > at) at = fraction
            val pct = (at * 100).toInt().coerceIn(0, 100)
            if (pct > reported) {
                reported = pct
                onProgress?.invoke(pct)
            }
        }
    }

    /**
     * decode(i) yields both the 4:2:0 planes and the 565 raster for frame i. runImageLadder calls
     * it on every access, so a pass that needs either form decodes again unless the frames were
     * stored.
     */
    interface ImageFrameDecoder {
        fun decode(i: Int): DecodedImage

        class DecodedImage(val planes: Ycbcr420Planes, val raster: ByteArray)
    }

    private const val CAPACITY_GATE_MIN_SLOTS = 200
    /**
     * Extraction of the frame cache fills progress from the current point up to 30%, and the
     * ladder phases then start from there.
     */
    private const val EXTRACTION_PHASE_TO = 0.3
    private const val CAPACITY_GATE_SLACK_DIVISOR = 32
    const val COMPRESSED_GOP = 60
    const val GOP_WINDOW_MS: Long = 3000
    const val IMAGE_STAY_DELAY_MS: Long = 50
    private const val MAX_CAPACITY_TRIMS = 3
    const val MAX_IMAGE_DELAY_MS: Long = 3_600_000
    private const val QSCALE_ALPHA = 0.8
    const val QSCALE_FALLBACK_STEPS = 3
    const val QSCALE_PASS_LIMIT_TOTAL = 16
    private const val QSCALE_SEARCH_START = 1
    private const val QSCALE_TARGET_MARGIN_DIVISOR = 100
    private const val QSCALE_WALK_START = 8
    private const val RATE_NOT_APPLICABLE = -1
    private const val RAW_TIER_PHASE_TO = 0.65
    const val RAW_TIER_TIME_BUDGET_MS: Long = 120_000
    private const val RESCUE_COARSEN_FACTOR = 1.6
    private const val RESCUE_FRAME_HEADROOM_PERCENT = 95
    private const val RESCUE_SAMPLE_PASS_LIMIT = 4
    private const val RESCUE_TARGET_PERCENT = 85
    private const val RESCUE_WRITE_RETRIES = 2
    const val ROW_OPS_BUDGET: Long = 60_000
    private const val SEARCH_PHASE_TO = 0.8
    private const val TAG = "CuFileGenerator"
    private const val TEXT_SAMPLE_PHASE_TO = 0.3

    // YCbCr 平面与像素的复用缓冲
    private var planesCb: ByteArray? = null
    private var planesCr: ByteArray? = null
    private var planesY: ByteArray? = null
    private var ycbcrPixels: IntArray? = null

    /**
     * Pass count used when runCompressedPass enters its rescue phase. naturalTotal's full q=255
     * pass advances within it, and the rescue writes later restart the phase with a single pass.
     */
    private val RESCUE_PASS_STEPS = 7

    /**
     * 图片停留时长：限制在 [IMAGE_STAY_DELAY_MS]（50ms，即 20fps）与 [MAX_IMAGE_DELAY_MS]（1 小时）之间。
     */
    fun imageStayDelayMs(requestedMs: Long): Long =
        requestedMs.coerceIn(IMAGE_STAY_DELAY_MS, MAX_IMAGE_DELAY_MS)

    /**
     * 上传前预估的工作档摘要：档位 + 阶梯（/ 分隔）+ 槽位上限说明。
     *
     * 帧数已知且未开压缩档时不附上限说明。
     */
    fun budgetText(tier: BLEConstants.GenTier, frames: Int = 0, allowCompress: Boolean = false, slotCap: VideoTiming.SlotCap? = null): String {
        val name = "${tier.label} 档"
        // The cap note is added only when a SlotCap is given and either compression is allowed or
        // the frame count is still unknown. Its playback length is cap.slots × 50 ms, for example
        // 1200 slots give 60 000 ms. For BYTES, a missing per-frame figure falls back to 25600
        // bytes.
        val capSuffix = when (val cap = slotCap?.takeIf { allowCompress || frames <= 0 }) {
            null -> ""
            else -> " · 上限 ${cap.slots} 帧 ≈ ${VideoTimeline.formatPlayback(cap.slots * 50L)}（${when (cap.reason) {
                VideoTiming.SlotCapReason.CAPACITY -> "按本档记录条数上限（压缩档按 4KB/帧估，实拍素材更贵）"
                VideoTiming.SlotCapReason.TIME -> "按本机实测耗时（约 ${VIDEO_TIME_BUDGET_MINUTES} 分钟）"
                VideoTiming.SlotCapReason.BYTES -> {
                    val f = TextTimeline.perFrameKbText(if (cap.perFrameBytes > 0) cap.perFrameBytes else 25600)
                    if (cap.bytesMeasured) "按实测每帧 ${f}KB" else "未实测, 按每帧 ${f}KB 保守估算"
                }
            }}）"
        }
        // With no frame count yet, only the tier's user area in MB is shown, plus the cap note.
        if (frames <= 0) return "$name: 预算 ${userAreaMb(tier)}MB$capSuffix"
        // A null plan means no representation fits this frame count, so the text reports the
        // excess instead of listing steps.
        val plan = CuRepresentation.planRepresentation(frames, tier.userBytes, allowCompress)
            ?: return "$name: ${frames} 帧超出容量$capSuffix"
        // Average per-frame size when the plan cap is spread evenly, for example a cap of 3 000
        // 000 bytes over 600 frames gives 5000 bytes before perFrameKbText formats it.
        val avgKb = TextTimeline.perFrameKbText((plan.cap / frames).toInt())
        val plays = tier.maxRecordsOf(86401L)   // 4:2:0 原样最多可容纳的帧数
        // Ladder entries are representation codes tried in order: 0 is raw 565 full frames, 1 is
        // 565 deltas, 2 is raw 4:2:0, and anything else is the compressed tier. This matches how
        // runTimedMaterial dispatches each mode.
        val steps = plan.ladder.joinToString(" / ") { m ->
            when (m) {
                0 -> "565 原样（相同帧并时长）"
                1 -> "565 增量（按内容实测）"
                2 -> "4:2:0 原样（最多 $plays 帧）"
                else -> "压缩档（${frames} 帧摊到每帧 ${avgKb}KB）"
            }
        }
        return "$name: ${frames} 帧依次试 $steps$capSuffix"
    }

    /** 用户区容量 MB 文本（"%.1f"）。 */
    internal fun userAreaMb(tier: BLEConstants.GenTier): String =
        String.format("%.1f", tier.userBytes / 1_048_576.0)

    /**
     * 该档各表示方式最多可容纳帧数；compressed 取 capacitySlots。
     */
    internal fun imageCapacity(tier: BLEConstants.GenTier) = ImageCapacity(
        tier.maxRecordsOf(115200L),
        tier.maxRecordsOf(86401L), tier.capacitySlots,
    )

    /**
     * GOP 关键帧标志：第 i 帧在 i % gop == 0 时为 I 帧（gop 至少取 1）。
     */
    fun gopIFlags(gop: Int, frameCount: Int): BooleanArray {
        if (frameCount <= 0) return BooleanArray(0)
        val interval = gop.coerceAtLeast(1)
        return BooleanArray(frameCount) { i -> i % interval == 0 }
    }

    // ---- 诊断日志 ----

    private fun appendFrameDiagnostics(line: String, into: MutableList<String>) {
        // Collects a diagnostic into the pass result list and mirrors it to the debug log.
        into += line
        logD(line)
    }

    // android.util.Log 不可用时回退到 stderr
    private fun logD(message: String) = safeLog(message) { Log.d(TAG, message) }
    internal fun logI(message: String) = safeLog(message) { Log.i(TAG, message) }
    internal fun logW(message: String) = safeLog(message) { Log.w(TAG, message) }
    internal fun logE(message: String, t: Throwable? = null) = safeLog(message) {
        if (t != null) Log.e(TAG, message, t) else Log.e(TAG, message)
    }

    /**
     * Inline, so no lambda object is created for each log call. Any Throwable from the platform
     * logger, such as on a plain JVM where android.util.Log has no implementation, diverts the
     * message to stderr.
     */
    private inline fun safeLog(message: String, block: () -> Unit) {
        try { block() } catch (_: Throwable) { System.err.println("$TAG: $message") }   // 回退 stderr，不丢诊断
    }

    fun gopDiagLine(idx: Int, isI: Boolean, interval: Int, rateX1000: Int, codedBlocks: Int, worstRowOps: Long): String =
        "CUPGOP idx=$idx isI=$isI interval=$interval changeRate_x1000=$rateX1000 codedBlocks=$codedBlocks worstRowOps=$worstRowOps"

    /**
     * 在 IO 线程上从 URI 帧列表生成文件。
     */
    suspend fun generateFromUris(context: Context, frames: List<FrameInfo>, outputDir: File, tier: BLEConstants.GenTier, allowCompress: Boolean = false, onProgress: ((Int) -> Unit)? = null, onTempFile: ((java.io.File) -> Unit)? = null): CuGenerationResult = withContext(Dispatchers.IO) {
        // Moves the whole URI pipeline onto Dispatchers.IO, so bitmap decoding and file writes do
        // not run on the caller's dispatcher.
        generateFromUrisBody(frames, outputDir, tier, allowCompress, onProgress, onTempFile, context)
    }

    /** 从 URI 载入并缩放位图交 [block] 使用，finally 回收位图；载入失败抛 [FrameUnavailableException]。 */
    @Throws(FrameUnavailableException::class)
    private inline fun <T> withBitmap(frames: List<FrameInfo>, index: Int, context: Context, block: (Bitmap) -> T): T {
        // A null load result, whether from an unreadable image or an exception inside
        // loadAndResizeBitmap, becomes FrameUnavailableException. The bitmap is recycled in
        // finally, so block must not keep or return it.
        val bmp = loadAndResizeBitmap(context, frames[index].uri)
            ?: throw FrameUnavailableException(index, "无法加载图片: ${frames[index].displayName}")
        return try { block(bmp) } finally { bmp.recycle() }
    }

    /** 图片帧按表示方式阶梯生成动画文件；帧由 [decoder] 提供。 */
    @Throws(IOException::class)
    internal fun runImageLadder(
        names: List<String>, stays: LongArray, outputDir: File, tier: BLEConstants.GenTier,
        allowCompress: Boolean, decoder: ImageFrameDecoder, onProgress: ((Int) -> Unit)? = null,
        onTempFile: ((java.io.File) -> Unit)? = null, guard: RunGuard? = null,
    ): CuGenerationResult {
        // An empty stay table and one that planRepresentation cannot fit both end as the same "no
        // usable frames" failure, and no file is created.
        if (stays.isEmpty()) return fail("没有可用的帧")
        val plan = CuRepresentation.planRepresentation(stays.size, tier.userBytes, allowCompress)
            ?: return fail("没有可用的帧")
        // Each frame gets exactly one slot with its own stay, and FramePacer.identity mirrors
        // that, so slot index and source index coincide throughout this path.
        val slots = stays.indices.map { FramePacer.Slot(it, stays[it]) }
        val timing = FramePacer.identity(stays.toList())
        // The file name carries the current millisecond time. onTempFile registers it before
        // writing so the caller can clean it up if generation stops midway.
        val outFile = File(outputDir, "animation_${System.currentTimeMillis()}.cu")
        onTempFile?.invoke(outFile)
        // Every planeAt or rasterAt call decodes the frame again. The frame store below lets
        // ladder steps read already decoded forms instead.
        val source = object : FrameSource {
            override fun planeAt(i: Int): Ycbcr420Planes = decoder.decode(i).planes

            override fun rasterAt(i: Int): ByteArray = decoder.decode(i).raster
        }
        // 按存储形式写入解码结果（BOTH 时两种都写）
        val materializer = FrameMaterializer { srcIndex, slotIndex, store ->
            val d = decoder.decode(slotIndex)
            // The decode above uses slotIndex, which equals srcIndex here because of the identity
            // slots. The lambda returns true unconditionally, so a decoder failure can only
            // surface as an exception.
            when (store.form) {
                FrameStore.Form.PLANES_420 -> store.putPlanes(slotIndex, d.planes)
                FrameStore.Form.RASTER_565 -> store.putRaster(slotIndex, d.raster)
                FrameStore.Form.BOTH -> { store.putPlanes(slotIndex, d.planes); store.putRaster(slotIndex, d.raster) }
            }
            true
        }
        // Asks FrameStore for a cache holding both forms, so any ladder step can read stored
        // frames. decide may return no store, in which case every step decodes from source;
        // decision.note describes the choice for the log.
        val decision = FrameStore.decide(stays.size, FrameStore.Form.BOTH, outputDir)
        decision.store?.scratchFile?.let { onTempFile?.invoke(it) }   // 临时文件登记给调用方清理
        logI("CUIMG frames=${stays.size} allowCompress=$allowCompress ladder=${plan.ladder.map(CuRepresentation::modeName)} ${decision.note}")
        // From here runTimedMaterial owns the store and closes it in its finally block.
        return runTimedMaterial(TimedMaterial(outFile, tier, TimedMaterialPlan(slots, stays, timing, plan), source,
            "图片转换失败", materializer, decision.store, guard = guard), onProgress)
    }

    /** 读取 GIF 各帧时长；读不到时回退为单帧 100ms 并附原因。 */
    fun readGifTiming(context: Context, gifUri: Uri): GifTiming {
        // Reads the whole GIF into memory and hands it to GifDelayParser. A null stream, an empty
        // delay list or any exception all yield the single 100 ms fallback frame with fromGif
        // false. A parser error that still produced delays is kept as reason alongside the real
        // timing.
        return try {
            val bytes = context.contentResolver.openInputStream(gifUri)?.use { it.readBytes() }
            if (bytes == null) {
                GifTiming(listOf(100), false, "无法打开 GIF")
            } else {
                val result = GifDelayParser.parse(bytes)
                if (result.delaysMs.isEmpty()) {
                    GifTiming(listOf(100), false, result.error ?: "未读到帧时长")
                } else {
                    GifTiming(result.delaysMs, true, result.error)
                }
            }
        } catch (e: Exception) {
            GifTiming(listOf(100), false, e.message)
        }
    }

    /** 按源帧时长与速度排出显示槽位，并为其选择表示方式阶梯。 */
    internal fun planTimedMaterial(srcDelaysMs: List<Long>, speedPct: Int, userBytes: Long, maxSlots: Int = Int.MAX_VALUE): TimedPlanResult {
        // Order matters: pacing decides the slot count, an empty result is NoFrames, the maxSlots
        // check runs before capacity planning, and only then is the ladder chosen with compression
        // always allowed. The stay table is copied out of the slots so that passes can index it
        // directly.
        val ceiling = displayCeilingFor(srcDelaysMs, speedPct, userBytes)
        val pacing = FramePacer.plan(srcDelaysMs, speedPct, ceiling)
        val size = pacing.slots.size
        if (size == 0) return TimedPlanResult.NoFrames
        if (size > maxSlots) return TimedPlanResult.TooManySlots(size, maxSlots)
        val rep = CuRepresentation.planRepresentation(size, userBytes, true)
            ?: return TimedPlanResult.OverCapacity(CuRepresentation.budgetOf(size, userBytes))
        val slots = pacing.slots
        val delays = LongArray(size) { pacing.slots[it].delayMs }
        return TimedPlanResult.Ok(TimedMaterialPlan(slots, delays, pacing, rep))
    }

    class SampleBytes(val bytes: Long, val frames: Int) {
        /**
         * Ceiling division, for example 1000 bytes over 3 frames gives 334. No frames gives 0,
         * which callers treat as not measured.
         */
        fun perFrameBytes(): Int =
            if (frames <= 0) 0 else ((bytes + frames - 1) / frames).toInt()
    }

    /**
     * Polled before each frame by the encoding and materializing loops; returning false makes
     * requireActive throw CancellationException.
     */
    fun interface RunGuard {
        fun isActive(): Boolean
    }

    internal fun slotCapMessage(
        slots: Int,
        maxSlots: Int,
        noun: String = "素材",
        reason: VideoTiming.SlotCapReason? = null,
        tier: BLEConstants.GenTier? = null,
        perFrameBytes: Int = 0,
        bytesMeasured: Boolean = true
    ): String {
        // The 32M upgrade hint is left out when the tier already is TIER_32M.
        val upgradeHint = if (tier != BLEConstants.GenTier.TIER_32M)
            "；换 32M 档可放宽到 ${BLEConstants.GenTier.TIER_32M.capacitySlots} 帧"
        else ""
        // Explains where maxSlots came from. For BYTES, an unknown per-frame size is shown as
        // 25600 bytes and flagged as an unmeasured estimate that may still fail; the CAPACITY
        // playback length is maxSlots × 50 ms.
        val why = when (reason) {
            null -> ""
            VideoTiming.SlotCapReason.TIME ->
                "（$maxSlots 帧 = 本机实测每帧耗时算出的时长预算，约 $VIDEO_TIME_BUDGET_MINUTES 分钟）"
            VideoTiming.SlotCapReason.CAPACITY ->
                "（$maxSlots 帧 = 本档**记录条数**上限 ≈ " +
                        "${VideoTimeline.formatPlayback(maxSlots * 50L)}" +
                        " 动画$upgradeHint。⚠ 那是按**压缩后 4KB/帧**估的条数，实拍素材实测 12~25KB/帧 " +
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
        // Example: 1500 slots against a maxSlots of 1200 with no reason produces only the count
        // sentence plus the advice to trim or speed up.
        return "${noun}过长：按当前裁剪与倍速仍需 $slots 帧（上限 $maxSlots 帧）$why。" +
                "请用「裁剪」再截短一段，或提高播放倍速"
    }

    internal fun timedFrameSource(
        slots: List<FramePacer.Slot>,
        supplier: TimedFrameSupplier
    ): FrameSource = TimedFrameSource(supplier, slots)

    internal fun storedFrameSource(store: FrameStore): FrameSource = StoredFrameSource(store)

    private fun requireActive(guard: RunGuard?) {
        // On the JVM, java.util.concurrent.CancellationException is the type kotlinx.coroutines
        // uses for cancellation, so coroutine callers see this as ordinary cancellation.
        // writeTextFrames rethrows it instead of turning it into a failure result.
        if (guard != null && !guard.isActive()) throw CancellationException("生成已取消")
    }

    internal suspend fun currentRunGuard(): RunGuard {
        // Captures the calling coroutine's Job once. The guard reports inactive only when a job
        // exists and is no longer active; without a job it always reports active.
        val job = coroutineContext[Job]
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
        return probe?.size ?: 9400
    }

    /**
     * Returns the start frames of at most two sample windows: one at 0 and, when the clip is long
     * enough, one at a span-aligned offset near the middle. With span 60: 100 frames give [0], 130
     * give [0, 60], 300 give [0, 120], and zero frames give an empty array.
     */
    internal fun compressedSampleOffsets(frames: Int, span: Int = 60): IntArray {
        val safeSpan = span.coerceAtLeast(1)
        if (frames <= 0) return IntArray(0)
        if (frames <= safeSpan) return intArrayOf(0)
        // stride is frames / 2 rounded down to a multiple of span. The second window is dropped
        // when it would start less than a span after 0 or would run past the end.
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
        // Encodes each window of up to 60 frames on its own as one GOP, with 50 ms stays, no cap
        // and the natural budget, then sums bytes and covered frames. Windows where the encoder
        // fails are skipped, so frames can be fewer than the windows requested.
        var bytes = 0L
        var coveredFrames = 0
        for (offset in offsets) {
            val n = minOf(60, frames - offset)
            if (n <= 0) continue
            val view = object : FrameSource {
                override fun rasterAt(i: Int): ByteArray = source.rasterAt(offset + i)
                override fun planeAt(i: Int): Ycbcr420Planes = source.planeAt(offset + i)
            }
            // A uniform 50 ms stay keeps the sample independent of the material's real timing.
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
            // With an unlimited cap, fits is false only when encodeFrame returned null, and such a
            // window contributes nothing.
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
        // A non-positive span yields an empty sample, and a clip no longer than span falls back to
        // the plain 60-frame sampler.
        if (span <= 0) return SampleBytes(0L, 0)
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
            // The window's payloads are split into key and delta frames so the window can be
            // extrapolated to a full 60-frame group. These sums include frames that
            // encodeCompressedFrames merged, and they leave out the 10 bytes per record that it
            // adds.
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
                // Example: span 30, a key frame of 9000 bytes and 29 deltas totalling 29 000 bytes
                // give 9000 + 29 000 × 59 / 29 = 68 000 bytes for 60 frames.
                keyBytes + deltaBytes.toDouble() * 59.0 / deltaFrames.toDouble()
            } else {
                // Without a key/delta split the window total is scaled linearly, for example 30
                // frames of 45 000 bytes become 90 000 for 60.
                attempt.bytes.toDouble() * 60.0 / n.toDouble()
            }
            // Each accepted window counts as 60 frames whatever n was, matching the 60-frame
            // scaling above, so perFrameBytes averages over extrapolated groups.
            coveredFrames += 60
        }
        // Rounded to whole bytes; with no accepted window both fields are 0.
        val bytes = if (coveredFrames <= 0) 0L else Math.round(scaledTotal).coerceAtLeast(0L)
        return SampleBytes(bytes, coveredFrames)
    }

    internal fun measureCompressedFloorBytes(
        source: FrameSource,
        frames: Int,
        guard: RunGuard? = null
    ): Int {
        // Samples at qscale 255, the top of the range searchQscale uses, so the result serves as a
        // per-frame floor. No offsets, no accepted window or a zero average all fall back to 5400
        // bytes.
        val offsets = compressedSampleOffsets(frames)
        if (offsets.isEmpty()) return 5400
        val sample = sampleCompressedBytes(source, frames, offsets, 255, guard)
        val perFrame = sample.perFrameBytes()
        return if (sample.frames > 0 && perFrame > 0) perFrame
        else 5400
    }

    /**
     * Scales the sampled bytes to the full frame count, rounding up. Example: 600 000 bytes over
     * 120 sampled frames predict (600 000 × 1000 + 119) / 120 = 5 000 000 bytes for 1000 frames.
     * An empty sample predicts 0, which the rescue and text paths treat as no prediction because
     * their fit ranges start at 1.
     */
    internal fun predictTotalBytes(sample: SampleBytes, totalFrames: Int): Long =
        if (sample.frames <= 0) 0L
        else (sample.bytes * totalFrames + sample.frames - 1) / sample.frames

    /** 实测视频压缩后的每帧字节量（见 MeasureVideoFloorBytes.kt）；测不出时为 null。 */
    suspend fun measureVideoFloorBytes(
        context: Context,
        videoUri: Uri,
        info: VideoSource.VideoInfo
    ): VideoCapacity.Probe? = withContext(Dispatchers.IO) { measureVideoFloorBytes(info, context, videoUri) }

    /**
     * 按 [format] 写出文字路 .cu；无论成败都会关闭 writer。
     */
    internal fun writeTextFrames(
        source: FrameSource,
        stays: LongArray,
        tier: BLEConstants.GenTier,
        outputFile: File,
        format: TextFormat,
        onProgress: ((Int) -> Unit)?,
        guard: RunGuard?
    ): CuGenerationResult {
        // Both checks return before any writer or file exists, so nothing needs cleaning up.
        if (stays.isEmpty()) return fail("没有可用的帧")
        if (stays.size > 65535) return fail("帧数超出格式上限 0xFFFF（65535）")

        var writer: CuEncoder.Writer? = null
        try {
            // Each pass cleans up its own output when it fails, and the writer it returns is still
            // open.
            val pass = when (format) {
                TextFormat.V3_COMPRESSED -> runTextCompressedPass(source, stays, tier, outputFile, onProgress = onProgress, guard = guard)
                TextFormat.RAW_565 -> runRawPass(source, stays, tier, outputFile, ycbcr = false, onProgress = onProgress, guard = guard)
                TextFormat.RAW_420 -> runRawPass(source, stays, tier, outputFile, ycbcr = true, onProgress = onProgress, guard = guard)
            }
            // writer is stored before finish so that the finally block closes it even if finish or
            // the size check throws.
            writer = pass.writer
            pass.writer.finish()
            // 不超过 16 字节的产物视为空
            if (outputFile.length() <= 16L) {
                val bytesWritten = pass.bytes
                logE("文字产物为空: format=$format, bytes=$bytesWritten", null)
                outputFile.delete()
                return fail("生成的 .cu 为空（内部错误：format=$format，请重试）")
            }
            val usedCodec = pass.codec
            val frameDiagnostics = pass.frameDiagnostics
            // The mode codes follow the ladder numbering (3 compressed, 0 raw 565, 2 raw 4:2:0).
            // The codec comes from the pass: 4 for compressed, 1 for raster, 2 for planes.
            return result(
                pass.writer, outputFile, shownFrames = stays.size,
                codec = usedCodec, frameDiagnostics = frameDiagnostics,
                mode = when (format) {
                    TextFormat.V3_COMPRESSED -> 3
                    TextFormat.RAW_565 -> 0
                    TextFormat.RAW_420 -> 2
                }
            )
        } catch (e: CancellationException) {
            // 取消要继续向上抛，不当作一般错误处理
            throw e
        } catch (e: CuEncoder.BudgetExceededException) {
            // A budget overrun from either kind of pass becomes a user message sized by the frame
            // count; abort closes the writer and deletes the file.
            return abort(writer, outputFile, budgetMessage(tier, e, frameCount = stays.size))
        } catch (e: Exception) {
            logE("文字生成失败", e)
            return abort(writer, outputFile, e.message ?: "未知错误")
        } finally {
            writer?.close()
        }
    }

    /**
     * 按 [slots] 逐个槽位取帧写入 [store]；任一槽位取不到画面即抛出 [FrameUnavailableException]。
     */
    @Throws(FrameUnavailableException::class, IOException::class)
    internal fun materializeFrames(
        slots: List<FramePacer.Slot>,
        store: FrameStore,
        materializer: FrameMaterializer,
        onProgress: ((produced: Int, total: Int) -> Unit)? = null,
        guard: RunGuard? = null
    ) {
        // Slots are processed in order, and the guard is checked before each one. Progress reports
        // the count of finished slots, for example (1, 300) after the first.
        for (slotIndex in slots.indices) {
            requireActive(guard)
            if (!materializer.materialize(slots[slotIndex].srcIndex, slotIndex, store)) {
                throw FrameUnavailableException(slotIndex)
            }
            GenerationPulse.tick()
            onProgress?.invoke(slotIndex + 1, slots.size)
        }
    }

    /**
     * 从 [supplier] 取一帧 bitmap，按 [FrameStore.form] 转换后写入 [store]；bitmap 用完即回收。
     */
    @Throws(IOException::class)
    internal fun materializeOne(
        supplier: TimedFrameSupplier,
        srcIndex: Int,
        slotIndex: Int,
        store: FrameStore
    ): Boolean {
        // A null bitmap returns false, which materializeFrames turns into
        // FrameUnavailableException for that slot. The planes handed to putPlanes live in the
        // object's shared buffers and are overwritten by the next conversion.
        val bitmap = supplier.frameAt(srcIndex) ?: return false
        try {
            when (store.form) {
                FrameStore.Form.PLANES_420 ->
                    store.putPlanes(slotIndex, toYcbcr420(bitmap))
                FrameStore.Form.RASTER_565 ->
                    store.putRaster(slotIndex, bitmapToRgb565(bitmap))
                FrameStore.Form.BOTH -> {
                    store.putPlanes(slotIndex, toYcbcr420(bitmap))
                    store.putRaster(slotIndex, bitmapToRgb565(bitmap))
                }
            }
        } finally {
            bitmap.recycle()
        }
        return true
    }

    /** 以默认的 120000 ms 时间预算运行 */
    @Throws(IOException::class)
    internal fun runTimedMaterial(
        material: TimedMaterial,
        onProgress: ((Int) -> Unit)?
    ): CuGenerationResult {
        // Delegates with a 120 000 ms limit for each raw ladder step; after that limit the step is
        // abandoned for the next one.
        return runTimedMaterial(material, onProgress, 120000L)
    }

    /** 按源帧序号提供 bitmap */
    fun interface TimedFrameSupplier {
        /** @return 取不到时为 null；返回的 bitmap 由调用方回收 */
        fun frameAt(srcIndex: Int): Bitmap?
    }

    /** 一次把全部显示槽位的画面物化进 [FrameStore]；返回 false 时视为有槽位取不到画面。 */
    fun interface BulkFrameMaterializer {
        /**
         * Used instead of the per-slot materializer whenever it is set. onProgress receives (done,
         * total) counts, as with materializeFrames.
         */
        @Throws(IOException::class)
        fun materializeAll(
            slots: List<FramePacer.Slot>,
            store: FrameStore,
            guard: RunGuard?,
            onProgress: (Int, Int) -> Unit,
        ): Boolean
    }

    /**
     * 固定时长素材生成：先把显示槽位的画面物化进 [FrameStore]（可用时），再按表示阶梯逐档尝试，
     * 选第一档装得下的结果写出 .cu。
     */
    @Throws(IOException::class)
    internal fun runTimedMaterial(
        material: TimedMaterial,
        onProgress: ((Int) -> Unit)?,
        rawTierTimeBudgetMs: Long,
    ): CuGenerationResult {
        val plan = material.plan
        val progress = Progress(onProgress)
        // store is set to null whenever this function closes the cache, so the finally block never
        // closes it a second time.
        var store = material.frameStore
        GenerationPulse.enter("准备")
        // writer is set only once a pass has been chosen; until then each pass cleans up its own
        // output.
        var writer: CuEncoder.Writer? = null

        try {
            val source = material.source
            val materializer = material.materializer

            // 缓存形态对阶梯上任何一档都用不上时直接弃用
            val stored = store
            // If no ladder step can read the cache's form, filling it would be wasted work, so it
            // is closed and dropped before extraction starts.
            if (stored != null && plan.rep.ladder.none { stored.serves(FrameStore.formFor(it)) }) {
                logE("帧缓存形态与整条阶梯都不符: ${stored.form} ladder=${plan.rep.ladder} ⇒ 弃用缓存")
                stored.close()
                store = null
            }

            var extracted = false
            val cache = store
            // Extraction runs only when there is a cache and some way to fill it; otherwise every
            // step reads from material.source.
            if (cache != null && (material.bulkMaterializer != null || materializer != null)) {
                val startMs = System.currentTimeMillis()
                GenerationPulse.enter("抽取帧")
                progress.extractionStarted(plan.slots.size)
                try {
                    val onExtract: (Int, Int) -> Unit = { done, total -> progress.extractionProgress(done, total) }
                    val bulk = material.bulkMaterializer
                    // With no bulk materializer the per-slot path runs, and the condition above
                    // guarantees that materializer is non-null here.
                    val ok =
                        if (bulk == null) {
                            materializeFrames(plan.slots, cache, materializer!!, onExtract, material.guard)
                            true
                        } else {
                            bulk.materializeAll(plan.slots, cache, material.guard, onExtract)
                        }
                    // The bulk materializer returns only a Boolean, so its failure is reported as
                    // slot 0.
                    if (!ok) throw FrameUnavailableException(0)
                    progress.extractionFinished()
                    val elapsedMs = System.currentTimeMillis() - startMs
                    // Average extraction cost per slot for the log, for example 9000 ms over 300
                    // slots gives 30 ms.
                    val perFrameMs = if (plan.slots.isEmpty()) 0L else elapsedMs / plan.slots.size
                    logI(
                        "CUVID extract frames=${plan.slots.size} ms=$elapsedMs perFrameMs=$perFrameMs" +
                            " store=${if (cache.usesRam) "ram" else "file"} bytes=${cache.bytes}",
                    )
                    extracted = true
                } catch (e: FrameUnavailableException) {
                    // A frame the source cannot deliver fails the whole run with the material's
                    // failure label; any other extraction error only loses the cache.
                    throw e
                } catch (e: Throwable) {
                    // 物化失败时不中止，改为每档直接从源解码
                    logW("帧缓存不可用, 退回逐趟解码: ${e.javaClass.simpleName}: ${e.message}")
                    // extracted stays false, so no step reads the partially filled cache, and
                    // clearing store keeps finally from closing it again.
                    cache.close()
                    store = null
                }
            }

            val ladder = plan.rep.ladder
            // The compressed step manages its own progress phases, so only the raw steps divide
            // this phase; a ladder of [1, 2, 3] gives two passes.
            val passCount = ladder.count { it != 3 }.coerceAtLeast(1)
            // When the compressed step is on the ladder, the raw steps stop at 65% and leave the
            // rest to its search; otherwise they run to 100%.
            progress.phaseStarted(if (ladder.contains(3)) 0.65 else 1.0, passCount)
            var usedBytes565 = -1L
            var chosenMode = -1
            var chosen: PassResult? = null
            for (mode in ladder) {
                requireActive(material.guard)
                // A step reads the cache only after a successful extraction and only if the cache
                // holds the form that step needs; otherwise it decodes from the source.
                val modeSource =
                    if (extracted && cache != null && cache.serves(FrameStore.formFor(mode))) {
                        storedFrameSource(cache)
                    } else {
                        source
                    }
                val result: PassResult? =
                    if (mode == 3) {
                        GenerationPulse.enter("压缩档容量闸门")
                        val gate = capacityGateText(plan, material, modeSource)
                        if (gate != null) return abort(null, material.outputFile, gate)
                        logI("CUVID 阶梯: 退到 ${CuRepresentation.modeName(mode)}（帧数 ${plan.slots.size}）")
                        GenerationPulse.enter("压缩搜索")
                        // Unlike the raw steps, an overrun here throws BudgetExceededException
                        // straight out of the loop to the handler below.
                        runCompressedPass(
                            modeSource, plan.stays, material.tier, material.outputFile,
                            plan.rep.cap, plan.rep.ratio, onProgress, progress, material.guard,
                        )
                    } else {
                        GenerationPulse.enter(CuRepresentation.modeName(mode))
                        progress.passStarted()
                        try {
                            // Raw steps write into a budget of the plan cap plus 16 bytes. Mode 2
                            // writes 4:2:0 planes, mode 0 forces full frames, and mode 1 goes
                            // through addFrame, the 565 delta form. ladderStep keeps runRawPass
                            // from starting its own progress phase.
                            runRawPass(
                                modeSource, plan.stays, material.tier, material.outputFile, mode == 2,
                                sharedProgress = progress,
                                guard = material.guard,
                                fullFramesOnly = mode == 0,
                                budgetBytes = plan.rep.cap + 16L,
                                ladderStep = true,
                                timeBudgetMs = rawTierTimeBudgetMs,
                            )
                        } catch (e: RawTierTimeoutException) {
                            logW(
                                "CUVID 阶梯: ${CuRepresentation.modeName(mode)} 超时（${e.elapsedMs}ms / " +
                                    "${e.frames}/${plan.slots.size} 帧）⇒ 放弃该档, 退下一档",
                            )
                            null
                        } catch (e: CuEncoder.BudgetExceededException) {
                            // Only the 565-delta overrun is kept, because its measured size is
                            // what overCapacityMessage reports if every step fails.
                            if (mode == 1) usedBytes565 = e.usedBytes
                            logI(
                                "CUVID 阶梯: ${CuRepresentation.modeName(mode)} 实测 ${e.usedBytes}B 装不下 cap " +
                                    "${plan.rep.cap}B（${e.recordCount} 条记录）⇒ 退下一档",
                            )
                            null
                        }
                    }
                // The first step that returns a pass wins, and later steps are never tried.
                if (result != null) {
                    logI(
                        "CUVID 阶梯选定: ${CuRepresentation.modeName(mode)} bytes=${result.bytes}" +
                            " cap=${plan.rep.cap} ladder=$ladder",
                    )
                    chosenMode = mode
                    chosen = result
                    break
                }
            }

            val pass = chosen
            // The ladder is exhausted without a fit. The message gives the raw budgets plus the
            // measured 565-delta size when one exists.
            if (pass == null) {
                logW(
                    "CUVID 阶梯走完仍装不下: ladder=$ladder cap=${plan.rep.cap} 565增量实测=${usedBytes565}B" +
                        " frames=${plan.slots.size}",
                )
                return abort(
                    null,
                    material.outputFile,
                    overCapacityMessage(
                        material.tier,
                        CuRepresentation.budgetOf(plan.slots.size, material.tier.userBytes),
                        "素材",
                        usedBytes565,
                    ),
                )
            }

            progress.done()
            writer = pass.writer
            // The size check below reads the file after finish, so it sees everything finish
            // wrote.
            pass.writer.finish()
            val written = material.outputFile.length()
            // A file of 16 bytes or fewer counts as empty; it is deleted and reported as an
            // internal error.
            if (written <= 16L) {
                logE("生成产物为空: mode=${plan.rep.mode}, bytes=${pass.bytes}, written=$written")
                material.outputFile.delete()
                return fail("生成的 .cu 为空（内部错误：mode=${plan.rep.mode}，请重试或换素材）")
            }
            // A pass that reports no shown-frame count, as the raw passes do, falls back to the
            // pacing plan's count; the compressed pass reports its possibly trimmed count.
            return result(
                pass.writer,
                material.outputFile,
                if (pass.shownFrames > 0) pass.shownFrames else plan.plan.shownFrames,
                plan.plan.sourceFrames,
                plan.plan.droppedFrames,
                plan.plan.ceilingDelayMs,
                pass.codec,
                pass.frameDiagnostics,
                chosenMode,
            )
        } catch (e: CuEncoder.BudgetExceededException) {
            // Budget overruns from the compressed step land here and are phrased by budgetMessage
            // with the planned slot count.
            return abort(writer, material.outputFile, budgetMessage(material.tier, e, frameCount = plan.slots.size))
        } catch (e: FrameUnavailableException) {
            // The message is prefixed with the material's failureLabel, so each caller names its
            // own kind of source.
            return abort(writer, material.outputFile, "${material.failureLabel}：${e.message}")
        } finally {
            // Runs on every exit, including cancellation and IOException, which are not caught
            // here, so the chosen writer and any remaining cache are closed.
            writer?.close()
            store?.close()
        }
    }

    /** 原样档编码超出时间预算时抛出。 */
    class RawTierTimeoutException(
        val elapsedMs: Long,
        val frames: Int
    ) : Exception("原样档超时: ${elapsedMs}ms / $frames 帧")

    /** 帧数较多时抽样实测压缩体积；预测总量超出容量（含 1/32 余量）时返回提示文案，否则返回 null。 */
    private fun capacityGateText(plan: TimedMaterialPlan, material: TimedMaterial, source: FrameSource): String? {
        /**
         * The gate runs only for 200 or more slots, so shorter clips go straight to the compressed
         * search. A zero per-frame sample means nothing was measured, and the gate then lets the
         * run continue.
         */
        if (plan.slots.size < 200) return null
        val sample = sampleCompressedBytes(
            source, plan.slots.size,
            compressedSampleOffsets(plan.slots.size), 255,
            material.guard
        )
        val perFrameBytes = sample.perFrameBytes()
        if (perFrameBytes <= 0) return null
        val predicted = predictTotalBytes(sample, plan.slots.size)
        /**
         * maxFrames is the frame count the tier would hold at the measured floor plus margin; it
         * is used only for the log and the message.
         */
        val maxFrames = TextTimeline.frameBudget(
            material.tier,
            TextTimeline.floorWithMargin(perFrameBytes), true
        ).maxFrames
        logI(
            "CUVID 实测容量: 每帧地板=${perFrameBytes}B ⇒ ${material.tier.label} 档最多 $maxFrames 帧（本次 " +
                "${plan.slots.size} 帧, 预测 ${predicted}B / cap ${plan.rep.cap}B）"
        )
        /**
         * Allows 1/32 of slack over the cap. For example, a cap of 3 200 000 bytes tolerates
         * predictions up to 3 300 000 before the run fails.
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
        // The megabyte figures use integer division, so 5 000 000 bytes shows as 4MB. The measured
        // 565-delta size is added only when it is positive.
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
        // Runs the GIF pipeline on Dispatchers.IO; maxSlots defaults to the tier's capacitySlots.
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
        // Runs the video pipeline on Dispatchers.IO with the trim bounds passed through; maxSlots
        // defaults to the tier's capacitySlots.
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
        // Outside the ladder (ladderStep false) the pass owns a one-pass phase up to 100% and
        // reports done at the end. Ladder steps leave phase and pass handling to runTimedMaterial.
        val progressTracker = sharedProgress ?: Progress(onProgress)
        if (!ladderStep) {
            progressTracker.phaseStarted(1.0, 1)
            progressTracker.passStarted()
        }
        val startMs = System.currentTimeMillis()
        // The old file is deleted before the writer opens it, so output from a previous step
        // cannot carry over into this one.
        outputFile.delete()
        // budgetBytes bounds what the writer accepts. An overrun surfaces as
        // BudgetExceededException from the add calls, which the ladder catches to fall to the next
        // step.
        val writer = CuEncoder.Writer(outputFile, budgetBytes)
        val length: Long
        try {
            for (i in stays.indices) {
                requireActive(guard)
                GenerationPulse.tick()
                // The clock is read on frames 0, 16, 32 and so on. For example, with a 120 000 ms
                // budget, reaching frame 32 after 121 000 ms throws with frames = 32, and the
                // catch below removes the partial file.
                if (timeBudgetMs > 0L && (i and 0xf) == 0 &&
                    System.currentTimeMillis() - startMs > timeBudgetMs
                ) {
                    throw RawTierTimeoutException(System.currentTimeMillis() - startMs, i)
                }
                // ycbcr takes priority over fullFramesOnly, so the 4:2:0 step never reads rasters.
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
            // The length is taken while the writer is still open; the caller finishes it.
            length = outputFile.length()
            if (!ladderStep) progressTracker.done()
        } catch (e: Throwable) {
            // A failure in close is swallowed so the original exception is the one rethrown, and
            // the partial output is deleted first.
            runCatching { writer.close() }
            outputFile.delete()
            throw e
        }
        // Codec 2 marks planes and codec 1 marks raster.
        return PassResult(writer, length, if (ycbcr) 2 else 1)
    }

    /** 一次 q 探算的结果 */
    class ProbeRun(val bytes: Long, val fits: Boolean)

    /**
     * qscale 搜索的结果
     * @property qscale 选定档位；负值表示没有找到装得下的档位
     */
    class QscaleSearchResult(
        val qscale: Int,
        val passes: Int,
        val bytes: Long,
        val diagnostics: List<String>
    )

    /** 预算分摊策略 */
    enum class BudgetPolicy {
        /** 等份额 */
        EQUAL_SHARE,

        /** 自然预算；供救援定档 */
        NATURAL
    }

    /**
     * 压缩通路：等份额搜索 qscale 并落盘（[runCompressedSearchPass]）；搜不到时采样定档，
     * 以自然预算救援落盘。装不下则关闭写入器、删除 [outputFile] 并抛
     * [CuEncoder.BudgetExceededException]。
     *
     * @param source         YUV 源（顺序读）
     * @param stays          每帧时长表
     * @param tier           档位
     * @param cap            文件总字节上限
     * @param ratio          汇总日志里记录的比例
     * @param sharedProgress 非空时沿用外部进度
     */
    internal fun runCompressedPass(
        source: FrameSource,
        stays: LongArray,
        tier: BLEConstants.GenTier,
        outputFile: File,
        cap: Long,
        ratio: Double,
        onProgress: ((Int) -> Unit)?,
        sharedProgress: Progress?,
        guard: RunGuard?,
    ): PassResult {
        // The cursor enforces ascending reads, so every probe, natural pass and write resets it
        // before encoding.
        val cursor = FrameCursor(stays.size, source)
        val meter = sharedProgress ?: Progress(onProgress)
        // 救援时会裁短帧表，进度与落盘都按当前帧表
        var activeStays = stays
        // The search phase is sized for sixteen passes up to 80%; each write restarts a one-pass
        // phase up to 100%.
        meter.phaseStarted(0.8, 16)
        val mirror: (Int) -> Unit = { frameIndex -> meter.frameDone(frameIndex + 1, activeStays.size) }
        // Room for one GOP line per frame plus the search's lines.
        val diag = ArrayList<String>(stays.size + 17)
        // 逐帧 GOP 诊断；I 帧的 rate 记 -1
        val rates = IntArray(stays.size)
        // Filled by writePass for each frame it writes. A later write with a shorter frame table
        // overwrites only the leading entries, which is why the summary reads just the first
        // activeStays.size.
        val isIFlags = BooleanArray(stays.size)
        val codedPerFrame = IntArray(stays.size)
        val rowOpsPerFrame = LongArray(stays.size)
        // Outcome of the most recent writePass. The final check relies on it because the search or
        // rescue may end on a write that did not fit.
        var lastAttemptFits = false
        var lastAttemptBytes = 0L
        // 当前落盘写入器，每个落盘趟新建一个
        var writer: CuEncoder.Writer? = null

        /**
         * On a throw: runCatching keeps a failing close from hiding the original error, and the
         * partial file is deleted before the caller rethrows.
         */
        fun discardOutput() {
            runCatching { writer?.close() }
            outputFile.delete()
        }

        /** 探算：等份额编码，只要装得下与总字节，不落盘 */
        fun probeAt(qscale: Int): ProbeRun {
            // Probes encode the full, untrimmed frame table with equal shares and no writer, and
            // report only bytes and fit.
            GenerationPulse.enter("压缩试算 q=$qscale")
            cursor.reset()
            meter.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, stays, 60, cap, qscale, null, mirror, BudgetPolicy.EQUAL_SHARE, guard
            )
            return ProbeRun(attempt.bytes, attempt.fits)
        }

        /** 落盘：新建 Writer，按当前帧表编码并记下逐帧诊断 */
        fun writePass(
            qscale: Int,
            policy: BudgetPolicy,
            onFrameWritten: ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?
        ): CompressedAttempt {
            GenerationPulse.enter("压缩落盘 q=$qscale")
            cursor.reset()
            // The previous write's writer is closed before a new one opens the same file, so only
            // the last write's writer is returned.
            writer?.close()
            // The writer's own limit is the whole user area, while fit is judged against cap
            // inside encodeCompressedFrames.
            val passWriter = CuEncoder.Writer(outputFile, tier.userBytes)
            writer = passWriter
            meter.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, activeStays, 60, cap, qscale,
                { payload: ByteArray, stay: Long, frameIndex: Int, isI: Boolean, codedBlocks: Int, worstRowOps: Long ->
                    passWriter.addCompressedFrame(payload, stay)
                    onFrameWritten?.invoke(payload, stay, frameIndex, isI, codedBlocks, worstRowOps)
                    rates[frameIndex] = if (isI) -1 else codedBlocks * 1000 / 1350
                    codedPerFrame[frameIndex] = codedBlocks
                    rowOpsPerFrame[frameIndex] = worstRowOps
                    isIFlags[frameIndex] = isI
                },
                mirror, policy, guard
            )
            lastAttemptFits = attempt.fits
            lastAttemptBytes = attempt.bytes
            return attempt
        }

        /** 自然预算总字节求值（救援定档用，不落盘） */
        fun naturalTotal(qscale: Int): Long {
            // A full pass at the natural budget over the untrimmed table; only the byte total is
            // used.
            GenerationPulse.enter("压缩救援试算 q=$qscale")
            cursor.reset()
            meter.passStarted()
            return encodeCompressedFrames(
                cursor, stays, 60, cap, qscale, null, mirror, BudgetPolicy.NATURAL, guard
            ).bytes
        }

        // Any exception during the search, including cancellation, closes and deletes whatever a
        // write left behind before it propagates.
        val search = try {
            runCompressedSearchPass(
                cap,
                1,
                { qscale -> probeAt(qscale) },
                { qscale, onFrameWritten ->
                    meter.phaseStarted(1.0, 1)
                    writePass(qscale, BudgetPolicy.EQUAL_SHARE, onFrameWritten)
                }
            )
        } catch (e: Throwable) {
            discardOutput()
            throw e
        }
        diag += search.diagnostics
        // A value below 0 means neither equal-share probing nor the follow-up writes produced a
        // fit.
        var chosenQscale = search.qscale
        var rescueBytes = 0L
        // 等份额搜不到档位 ⇒ 采样预测定档，以自然预算落盘
        if (chosenQscale < 0) try {
            // The rescue phase starts from the current progress and runs to 100%.
            meter.phaseStarted(1.0, RESCUE_PASS_STEPS)
            val offsets = compressedSampleOffsets(stays.size)
            val samplePredictions = HashMap<Int, Long>()
            // The rescue targets 85% of cap, for example 2 550 000 bytes for a cap of 3 000 000,
            // and at least 1 so the range checks below stay meaningful.
            val effectiveCap = (85L * cap / 100L).coerceAtLeast(1L)

            /** 采样外推的整段字节，按 qscale 缓存 */
            fun predictedTotal(qscale: Int): Long {
                // Each qscale is sampled at most once. A sample without accepted windows predicts
                // 0, which falls outside every fit range below.
                return samplePredictions.getOrPut(qscale) {
                    val sample = sampleCompressedBytes(source, stays.size, offsets, qscale, guard)
                    if (sample.frames <= 0) 0L else predictTotalBytes(sample, stays.size)
                }
            }

            var foundQscale: Int
            // The prediction at 255, the top of the range, comes first: if even that exceeds the
            // target, no lower q is predicted to fit.
            val pMaxPred = predictedTotal(255)
            if (pMaxPred in 1L..effectiveCap) {
                // Extrapolates from the q=255 sample towards the target, and a lower q0 is kept
                // only if its own sample also fits; otherwise 255 stays. Example: 1 000 000
                // predicted bytes against a target of 2 550 000 give q ≈ 255 × (1 000 000 / 2 550
                // 000)^1.25 ≈ 79.
                val q0 = predictQscale(255, pMaxPred, effectiveCap)
                foundQscale = if (q0 in 1 until 255) {
                    val q0Pred = predictedTotal(q0)
                    if (q0Pred in 1L..effectiveCap) q0 else 255
                } else 255
                logI("CUQ 救援快速定档: pMax=$pMaxPred target=$effectiveCap " +
                    "q0=$q0 hiFit=$foundQscale（采样趟 ${samplePredictions.size}, 不做 8 趟夹逼）")
            } else {
                // 采样预测装不下：完整跑一趟 q=255 自然预算
                rescueBytes = naturalTotal(255)
                // The full q=255 natural pass measures real bytes. If they fit cap (not the 85%
                // target), 255 is used and rescueBytes is reset so that any later error reports
                // the write. Otherwise foundQscale 0 skips the write, and rescueBytes keeps the
                // measured overrun for the exception.
                if (rescueBytes in 1L..cap) {
                    rescueBytes = 0L
                    foundQscale = 255
                } else {
                    foundQscale = 0
                }
            }
            if (foundQscale > 0) {
                meter.phaseStarted(1.0, 1)
                // 帧数多时先裁掉末尾 5% 的帧留出余量
                if (activeStays.size > 20) {
                    // Example: 400 frames become 380. Tables of 20 or fewer frames are written in
                    // full.
                    val usableFrames = (activeStays.size * 95L / 100L).toInt().coerceAtLeast(1)
                    if (usableFrames < activeStays.size) {
                        logW("CUQ 救援: 采样定档 q=$foundQscale ⇒ 落盘先留 5% 余量，" +
                            "帧数 ${activeStays.size} → $usableFrames")
                        activeStays = activeStays.copyOf(usableFrames)
                    }
                }
                var attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                var writeRetries = 0
                var trims = 0
                // Retries stop once a write fits or the qscale has reached 255; a write at 255
                // that does not fit ends the rescue.
                while (!attempt.fits && foundQscale < 255) {
                    logW("CUQ 救援落盘失败: q=$foundQscale bytes=${attempt.bytes}B " +
                        "cap=$cap frames=${activeStays.size} ⇒ 处理")
                    // 实测超 cap：按 cap/实测 等比缩帧数重写，最多 3 次
                    if (attempt.bytes > cap && activeStays.size > 1 && trims < 3) {
                        // Shrinks proportionally with a 5% margin. For example, 380 frames with a
                        // cap of 3 000 000 and 3 600 000 bytes written give 380 × 3 000 000 × 95 /
                        // 100 / 3 600 000 = 300 frames. The result stays between 1 and one fewer
                        // than before, and at most three trims are made.
                        val shrunk = (activeStays.size * cap * 95L / 100L / attempt.bytes)
                            .toInt().coerceIn(1, activeStays.size - 1)
                        if (shrunk < activeStays.size) {
                            logW("CUQ 救援容量兜底: ${attempt.bytes}B > cap " +
                                "${cap}B ⇒ 裁到 $shrunk 帧（原 ${activeStays.size}）")
                            activeStays = activeStays.copyOf(shrunk)
                            attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                            trims++
                            continue
                        }
                    }
                    // 否则提高 qscale 重写，第二次直接用 255
                    if (writeRetries >= 2) break
                    // The first retry multiplies q by 1.6, by at least +1 and up to 255, so 40
                    // becomes 64; the second jumps straight to 255, and no third is made.
                    writeRetries++
                    foundQscale = if (writeRetries >= 2) 255
                    else (foundQscale * 1.6).toInt().coerceIn(foundQscale + 1, 255)
                    attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                }
                // A fitting rescue write replaces the failed search result, and its qscale becomes
                // chosenQscale.
                if (attempt.fits) {
                    rescueBytes = attempt.bytes
                    chosenQscale = foundQscale
                    diag += "CUQ rescue q=$foundQscale naturalBytes=$rescueBytes " +
                        "cap=$cap frames=${activeStays.size} (plan=${stays.size}, trims=$trims) " +
                        "equalSharePerFrame=${ cap / activeStays.size } samplePasses=" +
                        "${samplePredictions.size} writeRetries=$writeRetries"
                    logI("CUQ 救援: 等份额判不下 ⇒ 采样定档 q=$foundQscale 落盘 " +
                        "${attempt.bytes}B ≤ cap $cap（帧 ${activeStays.size}/${stays.size}, " +
                        "容量裁剪 $trims, 采样趟 ${samplePredictions.size}, 落盘重试 $writeRetries）")
                } else {
                    // A rescue write that still did not fit leaves chosenQscale negative, and its
                    // byte count goes into the exception below.
                    rescueBytes = attempt.bytes
                }
            }
        } catch (e: Throwable) {
            discardOutput()
            throw e
        }

        // Still no qscale: the file is removed and the overrun is reported with the rescue
        // measurement when one exists, otherwise with the search's smallest probe.
        if (chosenQscale < 0) {
            writer?.close()
            outputFile.delete()
            throw CuEncoder.BudgetExceededException(
                0L, if (rescueBytes > 0L) rescueBytes else search.bytes, tier.userBytes, 0
            )
        }
        // The outcome of the last write decides: if it did not fit, the file is discarded even
        // though a qscale was recorded.
        if (!lastAttemptFits) {
            writer?.close()
            outputFile.delete()
            throw CuEncoder.BudgetExceededException(0L, lastAttemptBytes, tier.userBytes, 0)
        }
        // A recorded qscale implies at least one write, so a null writer here is an internal
        // error.
        val finalWriter = checkNotNull(writer) {
            "压缩通路内部状态坏了: 选定 q=$chosenQscale 却没有落盘写入器"
        }
        // Only the frames of the final, possibly trimmed, table get GOP lines.
        for (i in 0 until activeStays.size) {
            appendFrameDiagnostics(
                gopDiagLine(i, isIFlags[i], 60, rates[i], codedPerFrame[i], rowOpsPerFrame[i]), diag
            )
        }
        val iCount = isIFlags.take(activeStays.size).count { it }
        val notes = String.format(
            "merged=${finalWriter.getMergedCount()} qscale=$chosenQscale " +
                "ratio=%.3f gop=%d I帧数=%d", ratio, 60, iCount
        )
        logI("CUPGOP 汇总: frames=${activeStays.size} records=${finalWriter.getRecordCount()} $notes")
        meter.done()
        // shownFrames reports the trimmed count, so the result reflects what was written rather
        // than the plan.
        return PassResult(finalWriter, outputFile.length(), 4, diag, activeStays.size)
    }

    class CompressedAttempt(
        /** 载荷是否装得下 cap。 */
        val fits: Boolean,
        /** 载荷总字节。 */
        val bytes: Long
    )

    /**
     * Each search gets a fresh pass counter. Probes and writes are supplied by the caller, so the
     * same search serves both the equal-share path of runCompressedPass and the sample-based text
     * path.
     */
    internal fun runCompressedSearchPass(
        cap: Long, qRef: Int,
        probe: (Int) -> ProbeRun,
        emit: (Int, ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?) -> CompressedAttempt
    ): QscaleSearchResult {
        var passNo = 0
        return searchQscale(qRef, cap, { ++passNo }, probe, emit)
    }

    /**
     * The "/16" is fixed text naming the overall pass ceiling that searchQscale observes.
     */
    internal fun qscaleDiagLine(qscale: Int, bytes: Long, fits: Boolean, passNo: Int): String =
        "CUQ q=" + qscale + " bytes=" + bytes + " fit=" + fits + " pass=" + passNo + "/16"

    internal fun qscaleFinalLine(qscale: Int, passes: Int, bytes: Long, cap: Long = 0L): String {
        // Fill percentage, for example 2 850 000 of 3 000 000 bytes prints 95.0; a non-positive
        // cap prints n/a.
        val fillPct = if (cap > 0L) String.format("%.1f", bytes * 100.0 / cap) else "n/a"
        // floor 标志：选定的 q 已到下限 1。
        return "CUQ 选定 q=" + qscale + " 趟数=" + passes + " bytes=" + bytes + " cap=" + cap + " 填充=" + fillPct +
            "% floor=" + (qscale <= 1)
    }

    private fun searchQscale(
        qRef: Int, cap: Long,
        nextPass: () -> Int,
        probe: (Int) -> ProbeRun,
        emit: (Int, ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?) -> CompressedAttempt
    ): QscaleSearchResult {
        // Clamped start point; both callers pass 1.
        val initial = qRef.coerceIn(1, 255)
        val diag = ArrayList<String>(17)
        // Re-probing a cached qscale costs no encode but still adds a diagnostic line.
        val probeCache = ProbeMemo()
        // Predictions aim 1% below cap.
        val qBudget = qscaleTargetBytes(cap)
        // Smallest byte count seen; it is reported when nothing fits.
        var smallest = Long.MAX_VALUE
        // fitUpper：已知装得下的最小 q（0 = 尚无）；overLower：已知装不下的最大 q（0 = 尚无）。
        var fitUpper = 0
        var overLower = 0

        fun probeAt(q: Int, passNo: Int): ProbeRun {
            val cachedBytes = probeCache.bytes(q)
            val cachedFits = probeCache.fits(q)
            val run = if (cachedBytes != null && cachedFits != null) {
                ProbeRun(cachedBytes, cachedFits)
            } else {
                probe(q).also { probeCache.record(q, it.bytes, it.fits) }
            }
            diag.add(qscaleDiagLine(q, run.bytes, run.fits, passNo))
            return run
        }

        fun noteSmallest(run: ProbeRun) {
            if (run.bytes < smallest) smallest = run.bytes
        }

        // A fit can only lower fitUpper and a miss can only raise overLower, so the bracket only
        // narrows.
        fun consider(q: Int, run: ProbeRun) {
            if (run.fits) {
                if (fitUpper == 0 || q < fitUpper) fitUpper = q
            } else if (q > overLower) {
                overLower = q
            }
        }

        // Pass 1 probes the start point, and its bytes drive the power-law prediction q0 for pass
        // 2. Example: start 1 measuring 8 000 000 bytes against a 2 970 000 target predicts q0 =
        // (8 000 000 / 2 970 000)^1.25 ≈ 3.45, which rounds to 3.
        val probeRef = probeAt(initial, nextPass())
        noteSmallest(probeRef)
        val q0 = predictQscale(initial, probeRef.bytes, qBudget)
        consider(initial, probeRef)
        var passNo = 0
        if (q0 != initial) {
            val pass = nextPass()
            if (pass <= 16) {
                val probePred = probeAt(q0, pass)
                noteSmallest(probePred)
                consider(q0, probePred)
                passNo = pass
            }
        }
        // Loops until a fit is found and the miss/fit bracket is one apart, or until nothing fits
        // and 255 is known to miss. Example: misses at 1 and 3 give overLower 3, so the next probe
        // is 8; if 8 fits, bisection of [3, 8] probes 5, then 4 or 6, and so on.
        while ((fitUpper <= 0 || fitUpper - overLower > 1) && (fitUpper != 0 || overLower < 255)) {
            val probeQ = when {
                // With no fit yet, the probe doubles overLower, to at least 8 and at most 255;
                // with no miss yet, it halves fitUpper; otherwise it bisects.
                fitUpper == 0 -> minOf(255, maxOf(1, maxOf(overLower * 2, if (overLower < 8) 8 else 0)))
                overLower == 0 -> maxOf(1, fitUpper / 2)
                else -> (overLower + fitUpper) / 2
            }
            // A probe that is already cached means the search cannot make progress, so it stops.
            if (probeCache.fits(probeQ) != null) break
            val pass = nextPass()
            // Bracketing ends at pass 13, leaving passes 14 to 16 for the 255 probe and the write
            // retries.
            if (pass > 13) break
            val probeMid = probeAt(probeQ, pass)
            noteSmallest(probeMid)
            consider(probeQ, probeMid)
            passNo = pass
        }
        // If nothing fit and 255 was never probed, one last probe at 255 settles whether any
        // setting fits.
        if (fitUpper == 0 && probeCache.fits(255) == null) {
            val pass = nextPass()
            if (pass <= 16) {
                val probe255 = probeAt(255, pass)
                noteSmallest(probe255)
                consider(255, probe255)
                passNo = pass
            }
        }
        if (fitUpper == 0) {
            logW(
                "CUQ 速率搜索失败（连 q=255 都装不下）: qRef=" + initial + " q0=" + q0 +
                    " 实测最小=" + smallest + " cap=" + cap
            )
            return QscaleSearchResult(
                qscale = -1, passes = diag.size,
                bytes = if (smallest == Long.MAX_VALUE) cap else smallest, diagnostics = diag
            )
        }
        // The smallest q known to fit is now written for real, since a probe's verdict can differ
        // from the actual pass.
        var chosenQ = fitUpper
        val finalAttempt = emit(chosenQ, null)
        if (!finalAttempt.fits) diag.add(qscaleDiagLine(chosenQ, finalAttempt.bytes, finalAttempt.fits, passNo))
        var finalAtt = finalAttempt
        var lastEmittedQ = chosenQ
        var retry = 1
        // Up to three retries at chosen + 1, + 2 and + 3, each probed and then written;
        // lastEmittedQ follows the last write that fit.
        while (!finalAtt.fits && retry <= 3) {
            val qNext = chosenQ + retry
            if (qNext > 255) break
            val pass = nextPass()
            if (pass > 16) break
            noteSmallest(probeAt(qNext, pass))
            finalAtt = emit(qNext, null)
            diag.add(qscaleDiagLine(qNext, finalAtt.bytes, finalAtt.fits, pass))
            if (finalAtt.fits) lastEmittedQ = qNext
            ++retry
        }
        chosenQ = lastEmittedQ
        val passes = diag.size
        val smallestOrCap = if (smallest == Long.MAX_VALUE) cap else smallest
        // Even after retries, the final write did not fit, so the search reports no qscale along
        // with the smallest measured size.
        if (!finalAtt.fits) {
            logW(
                "CUQ 速率搜索失败（q=" + chosenQ + " 与覆盖最高档均装不下）: qRef=" + initial + " q0=" + q0 +
                    " 括号=[" + overLower + "," + fitUpper + "] 实测最小=" + smallestOrCap + " cap=" + cap
            )
            return QscaleSearchResult(
                qscale = -1, passes = passes,
                bytes = smallestOrCap, diagnostics = diag
            )
        }
        diag.add(qscaleFinalLine(chosenQ, passes, finalAtt.bytes, cap))
        return QscaleSearchResult(
            qscale = chosenQ, passes = passes,
            bytes = finalAtt.bytes, diagnostics = diag
        )
    }

    /**
     * 先按采样预测的总字节搜索 q，再以选定 q 整段编码写入 [outputFile]；
     * 装不下 cap 时删除输出文件并抛 [CuEncoder.BudgetExceededException]。
     */
    @Throws(CuEncoder.BudgetExceededException::class)
    internal fun runTextCompressedPass(
        source: FrameSource, stays: LongArray, tier: BLEConstants.GenTier, outputFile: File,
        sampleOffsets: IntArray = compressedSampleOffsets(stays.size),
        onProgress: ((Int) -> Unit)? = null, guard: RunGuard? = null
    ): PassResult {
        val frames = stays.size
        // The cap comes from budgetOf for this frame count, not from the whole user area.
        val cap = CuRepresentation.budgetOf(frames, tier.userBytes).cap
        val qBudget = qscaleTargetBytes(cap)
        val cursor = FrameCursor(frames, source)
        // Sampling fills progress up to 30% in sixteen slices; the write restarts a one-pass phase
        // up to 100%.
        val progress = Progress(onProgress).also { it.phaseStarted(0.30, 16) }
        val diag = ArrayList<String>(frames + 17)
        val rates = IntArray(frames)
        val intra = BooleanArray(frames)
        val codedBlocks = IntArray(frames)
        val worstRowOps = LongArray(frames)
        var out: CuEncoder.Writer? = null
        var selectedFits = false
        var selectedBytes = 0L
        // Sample results are cached per q, so each new q costs one sampling pass and none is
        // repeated.
        val samples = HashMap<Int, SampleBytes>()

        fun sampleAt(q: Int): SampleBytes {
            val sample = samples[q]
            if (sample != null) return sample
            progress.passStarted()
            val measured = sampleCompressedBytes(source, frames, sampleOffsets, q, guard)
            samples[q] = measured
            return measured
        }

        fun predicted(q: Int): Long = predictTotalBytes(sampleAt(q), frames)

        // Unlike the probes, writes encode every frame at the natural budget; the outcome against
        // cap is kept for the check after the search.
        fun writePass(qscale: Int): CompressedAttempt {
            cursor.reset()
            out?.close()
            val attemptWriter = CuEncoder.Writer(outputFile, tier.userBytes)
            out = attemptWriter
            progress.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, stays, 60, cap, qscale,
                { payload, len, idx, isI, coded, worstOps ->
                    attemptWriter.addCompressedFrame(payload, len)
                    rates[idx] = if (isI) -1 else coded * 1000 / 1350
                    codedBlocks[idx] = coded
                    worstRowOps[idx] = worstOps
                    intra[idx] = isI
                },
                { done -> progress.frameDone(done + 1, frames) },
                BudgetPolicy.NATURAL, guard
            )
            selectedFits = attempt.fits
            selectedBytes = attempt.bytes
            return attempt
        }

        // Probing here never encodes full passes: each probe is a sampled prediction that fits
        // when it lies within 1..qBudget, and only chosen qscales are written. Any exception
        // closes the writer and deletes the file.
        val result = try {
            runCompressedSearchPass(
                qBudget, 1,
                { q ->
                    val total = predicted(q)
                    ProbeRun(bytes = total, fits = total in 1..qBudget)
                },
                { q, _ ->
                    progress.phaseStarted(1.0, 1)
                    writePass(q)
                }
            )
        } catch (t: Throwable) {
            runCatching { out?.close() }
            outputFile.delete()
            throw t
        }
        diag.addAll(result.diagnostics)
        // Success needs both a chosen qscale and a fitting last write. Otherwise the file is
        // removed and the larger of the search's byte figure and the last written size is
        // reported.
        if (result.qscale >= 0 && selectedFits) {
            val w = out ?: throw IllegalStateException("文字压缩通路内部状态坏了: 选定 q=" + result.qscale + " 却没有落盘写入器")
            for (i in 0 until frames) {
                appendFrameDiagnostics(
                    gopDiagLine(i, intra[i], 60, rates[i], codedBlocks[i], worstRowOps[i]),
                    diag
                )
            }
            val sample = samples[result.qscale]
            // Fill against cap, for example 2 850 000 of 3 000 000 bytes gives 95.0%.
            val fill = String.format("填充=%.1f%% 采样趟=" + samples.size, selectedBytes * 100.0 / cap)
            logI(
                "CUTX 采样定档: frames=" + frames + " records=" + w.getRecordCount() + " merged=" + w.getMergedCount() +
                    " q=" + result.qscale + " 采样帧=" + (sample?.frames ?: 0) + " 每帧地板=" +
                    (sample?.perFrameBytes() ?: 0) + "B 预测=" + result.bytes + "B 实测=" + selectedBytes +
                    "B cap=" + cap + " " + fill
            )
            progress.done()
            return PassResult(w, outputFile.length(), 4, diag)
        }
        out?.close()
        outputFile.delete()
        throw CuEncoder.BudgetExceededException(0L, maxOf(result.bytes, selectedBytes), tier.userBytes, 0)
    }

    /** 只能按帧号顺序逐帧读取 [FrameSource] 的游标;乱序或越界读取抛 [IllegalArgumentException]。 */
    class FrameCursor(private val frames: Int, private val source: FrameSource) {
        /**
         * Index of the next frame expected; reset sets it back to 0 for another pass.
         */
        private var at = 0

        /** 读第 [i] 帧平面:必须等于当前期望序号(顺序读),读完前进一格。 */
        fun read(i: Int): Ycbcr420Planes {
            // Order is checked before range, so reading frame 5 first fails as out of order even
            // when 5 is a valid frame.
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

    /** 按 qscale 记下已探测过的结果,避免重复编码。 */
    private class ProbeMemo {
        /**
         * Two maps keyed by qscale; record always writes both, so a cached fit implies cached
         * bytes.
         */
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
        // The cache is consulted by fit only, and missing bytes default to 0. Every call adds a
        // diagnostic line, whether or not it encoded.
        val cachedFits = memo.fits(qscale)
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
        // Ref.LongRef lets several calls update one running minimum held by the caller.
        if (run.bytes < smallest.element) {
            smallest.element = run.bytes
        }
    }

    /** 装得下的取最小 qscale,装不下的取最大 qscale。 */
    private fun consider(bestFit: Ref.IntRef, worstMiss: Ref.IntRef, qscale: Int, run: ProbeRun) {
        // A fit lowers bestFit, where 0 means none yet; a miss raises worstMiss.
        if (run.fits) {
            if (bestFit.element == 0 || qscale < bestFit.element) {
                bestFit.element = qscale
            }
        } else if (qscale > worstMiss.element) {
            worstMiss.element = qscale
        }
    }

    /** qscale 搜索的目标字节数:比上限少留 1%。 */
    internal fun qscaleTargetBytes(cap: Long): Long {
        // Examples: a cap of 3 000 000 gives 2 970 000; a cap of 50 has a margin of 0 and stays
        // 50; a non-positive cap is returned unchanged.
        if (cap > 0L) {
            val margin = cap / 100L
            if (margin > 0L) return cap - margin
        }
        return cap
    }

    /** 按 bytes ∝ q^(-alpha) 由参考点推算命中 [target] 的 qscale,结果限定在 1..255。 */
    internal fun predictQscale(qRef: Int, bytesRef: Long, target: Long, alpha: Double = 0.8): Int {
        var q = qRef.coerceIn(1, 255)
        // The negated comparison also lets a NaN alpha through, and the NaN test below then keeps
        // the clamped qRef.
        if (bytesRef > 0L && target > 0L && !(alpha <= 0.0)) {
            // Inverts bytes ∝ q^(-alpha) as q = qRef × (bytesRef / target)^(1 / alpha). Example:
            // qRef 10, 5 000 000 bytes and a target of 2 500 000 give 10 × 2^1.25 ≈ 23.8, which
            // rounds to 24; bytes below the target push q down.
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
        onPayload: ((payload: ByteArray, stay: Long, frameIndex: Int, isI: Boolean, codedBlocks: Int, worstRowOps: Long) -> Unit)?,
        onFrame: ((Int) -> Unit)? = null,
        policy: BudgetPolicy = BudgetPolicy.EQUAL_SHARE,
        guard: RunGuard? = null,
    ): CompressedAttempt {
        val enc = CuBlockEncoder()
        // The I-frame layout is fixed by gop before any frame is encoded.
        val iFlags = gopIFlags(gop, stays.size)
        var bytes = 0L
        var runStatMs = 0L
        // prev is the payload that opened the current record and runStatMs is that record's
        // accumulated stay. runStatMs is 0 before the first frame, so frame 0 always opens a
        // record.
        var prev: ByteArray? = null
        for (i in stays.indices) {
            requireActive(guard)
            GenerationPulse.tick()
            val maxPayload = when (policy) {
                BudgetPolicy.EQUAL_SHARE -> {
                    // Equal share splits what is left of cap over the remaining frames. Example:
                    // cap 3 000 000 with 40 of 100 frames done using 1 400 000 leaves 1 600 000 /
                    // 60 = 26 666 bytes for this payload; below 179 bytes the attempt fails at
                    // once.
                    val lens = stays.size - i
                    val b = (cap - bytes) / lens
                    if (b < 179L) return CompressedAttempt(false, bytes)
                    b
                }
                BudgetPolicy.NATURAL -> Long.MAX_VALUE
            }
            val isI = iFlags[i]
            val planes = cursor.read(i)
            // A null payload means the frame cannot be encoded within the limit, and the attempt
            // fails with the bytes counted so far.
            val payload = enc.encodeFrame(
                planes.y, planes.cb, planes.cr, isI, qscale,
                if (policy == BudgetPolicy.NATURAL) Int.MAX_VALUE else maxPayload.toInt(),
                60000L,
            ) ?: return CompressedAttempt(false, bytes)
            val codedBlocks = enc.lastCodedBlocks
            val worstRowOps = enc.lastWorstRowOps
            // Stays below 50 ms are raised to 50 ms.
            val stay = stays[i].coerceAtLeast(50L)
            val zeroMaskP = !isI && CuEncoder.isZeroMaskPFrame(payload)
            // The comparison is with the payload that opened the current record, not necessarily
            // the frame just before.
            val duplicate = prev?.let { it.size == payload.size && it.contentEquals(payload) } == true
            // Example: a 50 ms record followed by three identical frames becomes one 200 ms record
            // counted once. Merging stops once the record would pass 60 000 ms, and the next such
            // frame opens a new record.
            val mergeIntoPrevious = (zeroMaskP || duplicate) &&
                runStatMs > 0L &&
                runStatMs + stay <= 60_000L
            // onPayload and onFrame are also called for merged frames, so writers and progress see
            // every frame.
            onPayload?.invoke(payload, stay, i, isI, codedBlocks, worstRowOps)
            onFrame?.invoke(i)
            if (mergeIntoPrevious) {
                runStatMs += stay
            } else {
                // Each new record costs its payload plus 10 bytes.
                bytes += (payload.size + 10).toLong()
                prev = payload
                runStatMs = stay
            }
            // Checked after each frame so an overrun stops the pass early; the returned bytes then
            // exceed cap.
            if (bytes > cap) return CompressedAttempt(false, bytes)
        }
        return CompressedAttempt(true, bytes)
    }

    /** 预算超限时给用户的说明文案。 */
    internal fun budgetMessage(tier: BLEConstants.GenTier, e: CuEncoder.BudgetExceededException, frameBytes: Long = 115_200L, frameCount: Int = 0): String {
        val capMb = e.budgetBytes / (1024.0 * 1024.0)
        // A zero record count with no used bytes means nothing was stored. The text then says even
        // qscale 255 did not fit and, given a frame count, states the share per frame, for example
        // about 5242 bytes each for 3 145 728 bytes over 600 frames.
        if (e.recordCount == 0 && e.usedBytes <= 0L) {
            val need = if (e.needBytes > 0L) "，最粗档实测需要 %.2fMB".format(e.needBytes / (1024.0 * 1024.0)) else ""
            val perFrame = if (frameCount > 0) "；%d 帧时每帧只剩约 %sKB".format(frameCount, TextTimeline.perFrameKbText((e.budgetBytes / frameCount).toInt())) else ""
            val capText = "（可用 %.2fMB%s%s）。".format(capMb, need, perFrame)
            return "素材超出 ${tier.label} 档容量：连最粗档 qscale=255 都装不下${capText}请提高播放倍速、裁短一段，或切换到 32M 档。"
        }
        // Otherwise the writer had stored records. The record ceiling shown comes from
        // tier.maxRecordsOf with frameBytes, which defaults to 115 200.
        return "超出 ${tier.label} 档容量 (%.2fMB/%.0fMB, 已写入 %d 条记录, 上限约 %d 条)。"
            .format(e.usedBytes / (1024.0 * 1024.0), capMb, e.recordCount, tier.maxRecordsOf(frameBytes)) +
            "请减少帧数、提高播放倍速(减少重复帧)，或切换到 32M 档。"
    }

    /**
     * Builds a success result from the finished writer's counters and the file size on disk;
     * sourceFrames defaults to shownFrames.
     */
    private fun result(
        writer: CuEncoder.Writer, file: File,
        shownFrames: Int,
        sourceFrames: Int = shownFrames,
        droppedFrames: Int = 0, ceilingDelayMs: Long = 50L, codec: Int = 0,
        frameDiagnostics: List<String> = emptyList(),
        mode: Int? = null,
    ): CuGenerationResult = CuGenerationResult(
        true, file, writer.getRecordCount(), file.length(), writer.getTotalDurationMs(),
        null, sourceFrames, shownFrames, droppedFrames, writer.getMergedCount(), ceilingDelayMs, codec, mode,
        frameDiagnostics = frameDiagnostics,
    )

    internal fun fail(msg: String): CuGenerationResult =
        CuGenerationResult(success = false, error = msg)

    /**
     * Closes the writer if there is one and deletes the output before returning the failure.
     */
    private fun abort(w: CuEncoder.Writer?, out: File, msg: String): CuGenerationResult {
        w?.close(); out.delete()
        return fail(msg)
    }

    /** 在黑底 240×240 画布上绘制 Movie 在 [t] 时刻的中心正方形画面。 */
    internal fun renderMovieFrame(movie: Movie, t: Long): Bitmap {
        val bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        // Time wraps modulo the duration. A zero duration is treated as 1 ms, which maps every t
        // to frame time 0.
        movie.setTime((t % max(1L, movie.duration().toLong())).toInt())
        val mWidth = movie.width().toFloat()
        val mHeight = movie.height().toFloat()
        // A movie with empty dimensions leaves the frame black.
        if (mWidth > 0 && mHeight > 0) {
            val crop = FrameGeometry.centerCropRect(movie.width(), movie.height())
            val cropW = crop[2].toFloat()
            if (cropW > 0) {
                canvas.save()
                // 1) 中心正方形裁剪 2) 缩放到 240×240
                val scale = 240f / cropW
                canvas.scale(scale, scale)
                canvas.translate(-(mWidth - cropW) / 2f, -(mHeight - cropW) / 2f)
                movie.draw(canvas, 0f, 0f)
                canvas.restore()
            }
        }
        return bmp
    }

    // ==================== 通用工具方法 ====================

    internal fun loadAndResizeBitmap(context: Context, uri: Uri): Bitmap? {
        // The URI is read twice, once for bounds only and once for the sampled decode, because
        // each stream is consumed by its decode.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        return try {
            val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
            boundsStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            // Non-positive bounds mean the stream is not a decodable image, and the method returns
            // null without a second read.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            val rawWidth = options.outWidth
            val rawHeight = options.outHeight

            // Power-of-two subsampling keeps the decode at least 240 on both sides; the scaling
            // below then stretches it to exactly 240×240 without keeping the aspect ratio.
            val inSampleSize = calculateInSampleSize(rawWidth, rawHeight, 240, 240)
            val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            val source = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: return null
            val scaled = Bitmap.createScaledBitmap(source, 240, 240, true)
            // createScaledBitmap can return the source object itself, which must not be recycled.
            if (scaled != source) source.recycle()
            scaled
        } catch (e: Exception) {
            // Any exception, including one from the content resolver, is logged and becomes null.
            logE("加载图片失败", e)
            null
        }
    }

    internal fun toYcbcr420(bitmap: Bitmap): Ycbcr420Planes {
        // Buffers are sized for 240×240 luma and 120×120 chroma, matching fillYcbcr420, and the
        // pixel buffer is replaced if its size ever differs. The returned planes wrap these shared
        // arrays and change on the next call.
        val pixels = ycbcrPixels?.takeIf { it.size == 57600 }
            ?: IntArray(57600).also { ycbcrPixels = it }
        val y = planesY ?: ByteArray(57600).also { planesY = it }
        val cb = planesCb ?: ByteArray(14400).also { planesCb = it }
        val cr = planesCr ?: ByteArray(14400).also { planesCr = it }
        return fillYcbcr420(bitmap, y, cb, cr, pixels)
    }

    /**
     * 240×240 位图 → YCbCr 4:2:0：Y 全分辨率，Cb/Cr 取 2×2 块平均后 120×120。
     */
    internal fun fillYcbcr420(bitmap: Bitmap, y: ByteArray, cb: ByteArray, cr: ByteArray, pixels: IntArray): Ycbcr420Planes {
        // getPixels reads a fixed 240×240 area, so the bitmap must cover it.
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240)
        for (i in 0 until 240 * 240) {
            val p = pixels[i]
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            // Fixed-point weights over 256 with +128 rounding. For white (255, 255, 255) this
            // gives (255 × 256 + 128) >> 8 = 255.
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
                // Integer average of the 2×2 block, truncating.
                val r = sumR / 4
                val g = sumG / 4
                val b = sumB / 4
                val idx = row * 120 + col
                // Chroma is offset by 128; for white the weighted sums cancel to 0, so Cb and Cr
                // both come out as 128.
                cb[idx] = (((r * -43 - g * 85 + b * 128 + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                cr[idx] = (((r * 128 - g * 107 - b * 21 + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            }
        }
        return Ycbcr420Planes(y, cb, cr)
    }

    private fun calculateInSampleSize(rawWidth: Int, rawHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (rawHeight <= reqHeight && rawWidth <= reqWidth) {
            return 1
        }
        val halfHeight = rawHeight / 2
        val halfWidth = rawWidth / 2
        // Example: for 1000×800 with a 240×240 request, the halves 500×400 still cover 240 at
        // sample size 1, giving 2; at 2 they are 250×200 and the height fails, so 2 is returned
        // and decoding yields 500×400. Images within 240 on both sides return 1.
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
        canvas.drawColor(Color.BLACK)
        // The bitmap is drawn at the top-left over black, so a smaller bitmap leaves black borders
        // and transparent pixels show black.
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
            // Keeps the top 5, 6 and 5 bits. Pure red 0xFF0000 gives 0xF800, stored high byte
            // first as F8 00.
            val rgb565 = ((r shr 3) shl 11) or ((g shr 2) shl 5) or (b shr 3)
            out[offset++] = ((rgb565 shr 8) and 0xff).toByte()
            out[offset++] = (rgb565 and 0xff).toByte()
        }
        return out
    }

    fun displayCeilingFor(srcDelaysMs: List<Long>, speedPct: Int, userBytes: Long): Long {
        // Returns 50 ms whatever the inputs, so planTimedMaterial always paces against a 50 ms
        // ceiling.
        return 50L
    }

    /** 视频生成时长上限（分钟）。 */
    internal val VIDEO_TIME_BUDGET_MINUTES: Long
        get() = 3L

    /**
     * A failure carries only success false and error. mode uses the ladder codes and codec the
     * pass codes.
     */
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
        /**
         * True when pacing dropped any source frames.
         */
        val dropsFrames: Boolean
            get() = droppedFrames > 0
    }

    /** 显示时长（ms）默认 50ms。 */
    data class FrameInfo(val uri: Uri, val displayName: String, val delayMs: Long = 50L)
}

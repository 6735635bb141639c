package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CuFileGenerator {

    /** 把第 srcIndex 个源帧解码后写入 store 的第 slotIndex 个槽位。 */
    fun interface FrameMaterializer {
        @Throws(IOException::class)
        fun materialize(srcIndex: Int, slotIndex: Int, store: FrameStore): Boolean
    }

    interface FrameSource {
        fun planeAt(i: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(i: Int): ByteArray
    }

    /**
     * slotIndex is zero-based, and the message shows it one-based.
     */
    class FrameUnavailableException(
        val slotIndex: Int,
        message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面",
    ) : Exception(message)

    internal class ImageCapacity(val full565: Int, val raw420: Int, val compressed: Int)

    interface ImageFrameDecoder {
        fun decode(i: Int): DecodedImage

        class DecodedImage(val planes: Ycbcr420Planes, val raster: ByteArray)
    }

    interface RunGuard {
        fun isActive(): Boolean
    }

    private const val CAPACITY_GATE_MIN_SLOTS = 200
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
        // The cap note appears only when the compressed tier is allowed or the frame count is not
        // yet known.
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
        // With no frame count, only the user area in MB is shown.
        if (frames <= 0) return "$name: 预算 ${userAreaMb(tier)}MB$capSuffix"
        val plan = CuRepresentation.planRepresentation(frames, tier.userBytes, allowCompress)
            ?: return "$name: ${frames} 帧超出容量$capSuffix"
        // This is the compressed budget spread evenly. A cap of 2048000 bytes over 100 frames
        // gives 20480 bytes per frame.
        val avgKb = TextTimeline.perFrameKbText((plan.cap / frames).toInt())
        val plays = tier.maxRecordsOf(86401L)   // 4:2:0 原样最多可容纳的帧数
        val steps = plan.ladder.joinToString(" / ") { m ->
            when (m) {
                // Ladder entries 0 to 2 are fixed modes, and any other value is shown as the
                // compressed tier.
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

    private inline fun safeLog(message: String, block: () -> Unit) {
        try { block() } catch (_: Throwable) { System.err.println("$TAG: $message") }   // 回退 stderr，不丢诊断
    }

    fun gopDiagLine(idx: Int, isI: Boolean, interval: Int, rateX1000: Int, codedBlocks: Int, worstRowOps: Long): String =
        "CUPGOP idx=$idx isI=$isI interval=$interval changeRate_x1000=$rateX1000 codedBlocks=$codedBlocks worstRowOps=$worstRowOps"

    /**
     * 在 IO 线程上从 URI 帧列表生成文件。
     */
    suspend fun generateFromUris(context: Context, frames: List<FrameInfo>, outputDir: File, tier: BLEConstants.GenTier, allowCompress: Boolean = false, onProgress: ((Int) -> Unit)? = null, onTempFile: ((java.io.File) -> Unit)? = null): CuGenerationResult = withContext(Dispatchers.IO) {
        // The whole body runs on the IO dispatcher.
        generateFromUrisBody(frames, outputDir, tier, allowCompress, onProgress, onTempFile, context)
    }

    /** 从 URI 载入并缩放位图交 [block] 使用，finally 回收位图；载入失败抛 [FrameUnavailableException]。 */
    @Throws(FrameUnavailableException::class)
    private inline fun <T> withBitmap(frames: List<FrameInfo>, index: Int, context: Context, block: (Bitmap) -> T): T {
        val bmp = loadAndResizeBitmap(context, frames[index].uri)
            ?: throw FrameUnavailableException(index, "无法加载图片: ${frames[index].displayName}")
        // The bitmap is recycled even when block throws, so block must not keep it after
        // returning.
        return try { block(bmp) } finally { bmp.recycle() }
    }

    /** 图片帧按表示方式阶梯生成动画文件；帧由 [decoder] 提供。 */
    @Throws(IOException::class)
    internal fun runImageLadder(
        names: List<String>, stays: LongArray, outputDir: File, tier: BLEConstants.GenTier,
        allowCompress: Boolean, decoder: ImageFrameDecoder, onProgress: ((Int) -> Unit)? = null,
        onTempFile: ((java.io.File) -> Unit)? = null, guard: RunGuard? = null,
    ): CuGenerationResult {
        if (stays.isEmpty()) return fail("没有可用的帧")
        val plan = CuRepresentation.planRepresentation(stays.size, tier.userBytes, allowCompress)
            ?: return fail("没有可用的帧")
        val slots = stays.indices.map { FramePacer.Slot(it, stays[it]) }
        val timing = FramePacer.identity(stays.toList())
        val outFile = File(outputDir, "animation_${System.currentTimeMillis()}.cu")
        // The output file is reported before anything is written, so the caller can delete it if
        // the run fails or stops.
        onTempFile?.invoke(outFile)
        val source = object : FrameSource {
            // Each call decodes the frame again, so planeAt and rasterAt on one index decode
            // twice.
            override fun planeAt(i: Int): Ycbcr420Planes = decoder.decode(i).planes

            override fun rasterAt(i: Int): ByteArray = decoder.decode(i).raster
        }
        // 按存储形式写入解码结果（BOTH 时两种都写）
        val materializer = FrameMaterializer { srcIndex, slotIndex, store ->
            val d = decoder.decode(slotIndex)
            when (store.form) {
                FrameStore.Form.PLANES_420 -> store.putPlanes(slotIndex, d.planes)
                FrameStore.Form.RASTER_565 -> store.putRaster(slotIndex, d.raster)
                FrameStore.Form.BOTH -> { store.putPlanes(slotIndex, d.planes); store.putRaster(slotIndex, d.raster) }
            }
            true
        }
        // The store is sized for both forms and may be absent, so the scratch file is only
        // reported when one exists.
        val decision = FrameStore.decide(stays.size, FrameStore.Form.BOTH, outputDir)
        decision.store?.scratchFile?.let { onTempFile?.invoke(it) }   // 临时文件登记给调用方清理
        logI("CUIMG frames=${stays.size} allowCompress=$allowCompress ladder=${plan.ladder.map(CuRepresentation::modeName)} ${decision.note}")
        return runTimedMaterial(TimedMaterial(outFile, tier, TimedMaterialPlan(slots, stays, timing, plan), source,
            "图片转换失败", materializer, decision.store, guard = guard), onProgress)
    }

    /** 读取 GIF 各帧时长；读不到时回退为单帧 100ms 并附原因。 */
    fun readGifTiming(context: Context, gifUri: Uri): GifTiming {
        return try {
            // The whole GIF is read into memory. A null stream gets the same 100ms single-frame
            // fallback as a failed parse.
            val bytes = context.contentResolver.openInputStream(gifUri)?.use { it.readBytes() }
            if (bytes == null) {
                GifTiming(listOf(100), false, "无法打开 GIF")
            } else {
                val result = GifDelayParser.parse(bytes)
                if (result.delaysMs.isEmpty()) {
                    GifTiming(listOf(100), false, result.error ?: "未读到帧时长")
                } else {
                    // Parsed delays are kept even when the parser also reports an error.
                    GifTiming(result.delaysMs, true, result.error)
                }
            }
        } catch (e: Exception) {
            // Any read or parse exception falls back to one 100ms frame. The reason may be null.
            GifTiming(listOf(100), false, e.message)
        }
    }

    /** 按源帧时长与速度排出显示槽位，并为其选择表示方式阶梯。 */
    internal fun planTimedMaterial(srcDelaysMs: List<Long>, speedPct: Int, userBytes: Long, maxSlots: Int = Int.MAX_VALUE): TimedPlanResult {
        // The display ceiling is worked out from the source delays first, and it bounds how many
        // slots pacing produces.
        val ceiling = displayCeilingFor(srcDelaysMs, speedPct, userBytes)
        val pacing = FramePacer.plan(srcDelaysMs, speedPct, ceiling)
        val size = pacing.slots.size
        if (size == 0) return TimedPlanResult.NoFrames
        // The slot count is checked before any representation is planned, so an over-long result
        // never reaches the capacity check.
        if (size > maxSlots) return TimedPlanResult.TooManySlots(size, maxSlots)
        // Timed material is always planned with the compressed tier allowed.
        val rep = CuRepresentation.planRepresentation(size, userBytes, true)
            ?: return TimedPlanResult.OverCapacity(CuRepresentation.budgetOf(size, userBytes))
        val slots = pacing.slots
        val delays = LongArray(size) { pacing.slots[it].delayMs }
        return TimedPlanResult.Ok(TimedMaterialPlan(slots, delays, pacing, rep))
    }
}

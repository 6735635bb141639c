/*
 * Works out how many frames of a text animation fit in a tier's capacity and with what per-frame
 * delay, then writes them to a .CU file. generateTextCuFile checks the text and creates a
 * TextRenderer, then takes one of two paths. Page mode gets its budget from pageBudget (through
 * pageFrameBudget), and every frame uses the same stay delay. Scroll mode gets its frame count and
 * delay from planScroll. For V3_COMPRESSED, both planners resolve a measured byte floor with
 * TextProbePolicy.resolveFloor; RAW formats use the fixed sizes from perFrameBytesOf.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RAW sizes are for a 240×240 frame: 1.5 bytes per pixel for RAW_420 and 2 for RAW_565. The when
 * is exhaustive, so a new TextFormat needs a branch here.
 */
fun perFrameBytesOf(format: TextFormat): Int = when (format) {
    TextFormat.RAW_420 -> 240 * 240 * 3 / 2  // 86400
    TextFormat.RAW_565 -> 240 * 240 * 2      // 115200
    TextFormat.V3_COMPRESSED -> 6 * 900      // = 5400(估算;滚动路径改用实测)
}

/**
 * 滚动规划的产物。
 */
data class ScrollPlanBundle(
    val plan: TextTimeline.ScrollPlan,
    val budget: TextTimeline.FrameBudget,
    /** 本档用的每帧字节数。 */
    val perFrameBytes: Int,
    /** V3 实测底板字节数(RAW 路径 = 0)。 */
    val floorBytes: Int,
)

/**
 * 滚动规划:V3 先按乐观帧数测底板,再按得到的预算定帧数与每帧延时。
 */
fun planScroll(
    renderer: TextRenderer,
    spec: TextSpec,
    tier: BLEConstants.GenTier,
    probe: Boolean = true,
    guard: CuFileGenerator.RunGuard? = null,
    floorOverride: Int? = null,
): ScrollPlanBundle {
    val scrollExtentPx = renderer.scrollExtentPx()
    val travel = TextTimeline.scrollTravel(scrollExtentPx, spec.direction)
    val wantedFrames = TextTimeline.wantedFrames(travel, spec.speedPxPerSec)

    val budgetBundle = if (spec.format == TextFormat.V3_COMPRESSED) {
        // The probe frame count is capped at the tier's slots. For example, 500 wanted frames with
        // 300 slots probes 300 frames.
        val n = min(wantedFrames, tier.capacitySlots)
        // The renderer must be configured for n frames before the measurement runs, because
        // measureCompressedFloorBytes is handed this renderer.
        renderer.configureScroll(travel, n, spec.seamless)
        val probeStart = System.nanoTime()
        val floor = TextProbePolicy.resolveFloor(
            cachedFloorBytes = floorOverride,
            probe = probe,
        ) {
            // 滚动路径按本次规划的 n 帧测,不回退到单帧:n 帧 P 帧与单帧 I 帧码率不同
            CuFileGenerator.measureCompressedFloorBytes(renderer, n, guard)
        }
        // probed is true only when no override was given and probing is enabled. cached is true
        // whenever an override was given.
        TextPerf.log(
            "probe.floor",
            "ms" to ((System.nanoTime() - probeStart) / 1_000_000L),
            "probed" to (floorOverride == null && probe),
            "cached" to (floorOverride != null),
            "optimisticFrames" to n,
            "floorBytes" to floor,
            "travel" to travel,
            "len" to spec.text.length,
        )
        // The margin goes only into the budget. The second element keeps the unmargined floor, so
        // ScrollPlanBundle.floorBytes reports the raw measurement.
        Pair(
            TextTimeline.frameBudget(
                tier,
                TextTimeline.floorWithMargin(floor),
                compressed = true,
            ),
            floor,
        )
    } else {
        Pair(
            TextTimeline.frameBudget(tier, perFrameBytesOf(spec.format), compressed = false),
            0,
        )
    }
    val budget = budgetBundle.first
    val plan = TextTimeline.scrollPlan(
        scrollExtentPx, spec.speedPxPerSec, spec.direction, budget, spec.seamless,
    )
    /**
     * Reconfiguring replaces the probe-time setup from the first configureScroll call, so the
     * renderer ends up matching the returned plan's travel and frame count rather than the probe's
     * n.
     */
    renderer.configureScroll(plan.travelPx, plan.frames, spec.seamless)
    /**
     * For V3, perFrameBytes comes from the budget built on the margined floor, not from
     * floorBytes.
     */
    return ScrollPlanBundle(plan, budget, perFrameBytes = budget.perFrameBytes, floorBytes = budgetBundle.second)
}

/** 静读/逐字的容量预算连底板一并带回。 */
data class PageBudgetBundle(
    val budget: TextTimeline.FrameBudget,
    /** V3 实测底板字节数;RAW 路径 = 0。 */
    val floorBytes: Int = 0,
)

/**
 * 文本帧的容量预算(静读/逐字;滚动路径见 [planScroll])。逐字需要 [frames]=总帧数
 * (每帧按当前累计文本渲染)。
 *
 * V3 的 floor 按本次帧数测:n=1 测单帧 I 帧底板(未测时取 9400);n>1 测 n 帧均摊,
 * 再加余量。[floorOverride] 是已测得的底板,交给 [TextProbePolicy.resolveFloor] 复用。
 */
fun pageBudget(
    renderer: TextRenderer,
    frames: Int,
    tier: BLEConstants.GenTier,
    format: TextFormat,
    probe: Boolean = true,
    guard: CuFileGenerator.RunGuard? = null,
    floorOverride: Int? = null,
): PageBudgetBundle = when (format) {
    TextFormat.V3_COMPRESSED -> {
        // Zero or negative frame counts also take this single-frame path. Unlike the n-frame
        // branch, it passes the floor to frameBudget without floorWithMargin.
        if (frames <= 1) {
            val floor = TextProbePolicy.resolveFloor(
                cachedFloorBytes = floorOverride,
                probe = probe,
                fallbackBytes = 9400,
            ) { renderer.probeIFrameBytes() }
            PageBudgetBundle(TextTimeline.frameBudget(tier, floor, compressed = true), floorBytes = floor)
        } else {
            // No fallbackBytes is passed here, so resolveFloor's own default applies when probing
            // is skipped.
            val floor = TextProbePolicy.resolveFloor(floorOverride, probe) {
                CuFileGenerator.measureCompressedFloorBytes(renderer, frames, guard)
            }
            PageBudgetBundle(
                TextTimeline.frameBudget(tier, TextTimeline.floorWithMargin(floor), compressed = true),
                floorBytes = floor,
            )
        }
    }
    else -> PageBudgetBundle(TextTimeline.frameBudget(tier, perFrameBytesOf(format), compressed = false))
}

/** [pageBudget] 的 budget-only 视图(无需保留 floor 时)。 */
fun pageFrameBudget(
    renderer: TextRenderer,
    frames: Int,
    tier: BLEConstants.GenTier,
    format: TextFormat,
    probe: Boolean = true,
    guard: CuFileGenerator.RunGuard? = null,
    floorOverride: Int? = null,
): TextTimeline.FrameBudget =
    pageBudget(renderer, frames, tier, format, probe, guard, floorOverride).budget

/** 生成文字动画 .CU(IO 线程):滚动/静读分流渲染后写出帧。 */
suspend fun generateTextCuFile(
    spec: TextSpec,
    outputDir: File,
    tier: BLEConstants.GenTier,
    onProgress: ((Int) -> Unit)? = null,
): CuFileGenerator.CuGenerationResult = withContext(Dispatchers.IO) {
    fun fail(msg: String) =
        CuFileGenerator.CuGenerationResult(false, error = msg)
    // These early failures return before the renderer exists, so there is nothing to close.
    if (spec.text.isBlank()) return@withContext fail("请先输入文字")
    // 滚动长度上限
    if (spec.mode == TextTimeline.Mode.SCROLL) {
        when (TextTimeline.checkScrollText(spec.text)) {
            TextTimeline.Reject.EMPTY -> return@withContext fail("请先输入文字")
            TextTimeline.Reject.TOO_LONG ->
                return@withContext fail("滚动文字最多 1000 个字")
            null -> Unit
        }
    }
    val renderer = TextRenderer(spec)
    val guard = CuFileGenerator.currentRunGuard()
    val output = File(outputDir, "animation_${System.currentTimeMillis()}.cu")
    try {
        // Typing page mode skips this height check and is limited only by the frame budget below.
        if (spec.mode == TextTimeline.Mode.PAGE && !spec.typing) {
            // 静读只能放一屏,放不下必须前移拦截。
            val metrics = renderer.measureCurrent()
            if (metrics.heightPx > 240) {
                return@withContext fail(
                    "文字放不下：${metrics.lines} 行共 ${metrics.heightPx}px，" +
                        "屏幕只有 240px。" +
                        "请调小字号或删减文字（可用\"自动缩放\"）",
                )
            }
        }
        val frames: LongArray
        if (spec.mode == TextTimeline.Mode.PAGE) {
            // Typing mode renders one frame per grapheme cluster of the scroll text. For example,
            // five clusters give five frames, each showing the text accumulated so far. Non-typing
            // page mode always uses one frame.
            val pageFrames = if (spec.typing) GraphemeClusters.count(TextSpec.scrollTextOf(spec.text)) else 1
            val pageBudget = pageFrameBudget(renderer, pageFrames, tier, spec.format, guard = guard)
            // The budget was computed with probe left at its default of true, so maxFrames
            // reflects a measured floor.
            if (pageFrames > pageBudget.maxFrames) {
                return@withContext fail(
                    "逐字模式放不下：${tier.label} 档实测最多 ${pageBudget.maxFrames} 帧" +
                        "（每帧约 ${TextTimeline.perFrameKbText(pageBudget.perFrameBytes)}KB），" +
                        "当前需要 $pageFrames 帧。请删减文字或切换到 32M 档",
                )
            }
            // Every page frame gets the same stay delay.
            val stay = CuFileGenerator.imageStayDelayMs(spec.stayDelayMs)
            frames = LongArray(pageFrames) { stay }
        } else {
            val plan = planScroll(renderer, spec, tier, guard = guard)
            val frameCount = plan.plan.frames
            // Every scroll frame uses the plan's single delayMs value.
            frames = LongArray(frameCount) { plan.plan.delayMs }
        }
        // frames carries one delay in milliseconds per frame; its length is the frame count. The
        // result of writeTextFrames becomes the result of the withContext block.
        CuFileGenerator.writeTextFrames(
            renderer, frames, tier, output, spec.format, onProgress, guard,
        )
    } finally {
        // The finally also runs on the early fail returns inside try. Returns before the renderer
        // is created have none to close.
        renderer.close()
    }
}

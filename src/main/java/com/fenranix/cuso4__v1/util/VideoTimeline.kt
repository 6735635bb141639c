/*
 * Builds a speed-tier timetable for a trimmed video clip and computes the slot ceiling that bounds
 * it, all as pure computation with no shared state. build runs CuFileGenerator.planTimedMaterial
 * once for each speed percentage and turns each result into a Row. A Row holds the slot count,
 * write mode, per-frame bytes, budget and flags that decide whether the tier is usable. Rows are
 * collected into a Table stamped with the trim bounds, which maps a chosen speed to its nearest
 * row. effectiveSlotCap and videoSlotCap take the smallest of the capacity, time-budget and byte
 * limits, and report which limit won.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 速度档位时间表(纯逻辑,无 BLE/IO) — UI 据此填 Spinner.
 *
 * 数据同源:[CuFileGenerator.planTimedMaterial](按 speedPct 算出每档槽位).
 *
 * 档位: 10%-200% 步进 10%,共 20 档;
 * [DECODES_PER_SLOT] = 1(每槽 1 开).
 */
object VideoTimeline {

    /** 10%-200%,步进 10%(共 20 档). */
    val SPEED_STEPS = IntArray(20) { (it + 1) * 10 }

    /** 每槽解码次数. */
    const val DECODES_PER_SLOT = 1

    /**
     * 播放时长预算 (ms),取 180s (3 分钟).
     * 与容量槽位上限一起,经 [effectiveSlotCap] 取较小者作为本视频的实际槽位上限.
     */
    const val TIME_BUDGET_MS = 180_000L

    /**
     * 有效槽位上限 = min(该档容量槽位, 时间预算下的槽位数).
     *  - [msPerFrame] 有效时按播放时长算: 槽位数 = floor([timeBudgetMs] / msPerFrame);
     *  - 否则只按容量(该档 capacitySlots).
     *  - 结果包成 [VideoTiming.SlotCap]([VideoTiming.SlotCapReason]),调用方据 reason
     *    显示实际生效的约束(时长/容量).
     */
    fun effectiveSlotCap(
        tier: BLEConstants.GenTier,
        msPerFrame: Long = 0L,
        timeBudgetMs: Long = TIME_BUDGET_MS,
    ): VideoTiming.SlotCap {
        // The tier's capacity slot count is the baseline limit.
        val capByCapacity = tier.capacitySlots
        // When msPerFrame is not set (0), this is Int.MAX_VALUE, so capacity always wins.
        val capByTime = timeSlots(msPerFrame, timeBudgetMs)
        // The comparison is strict, so a tie is reported as CAPACITY; for example, capacity 100
        // with msPerFrame 2000 gives a time cap of 90, which is smaller, so the result is TIME 90.
        return if (capByTime < capByCapacity)
            VideoTiming.SlotCap(capByTime, VideoTiming.SlotCapReason.TIME)
        else VideoTiming.SlotCap(capByCapacity, VideoTiming.SlotCapReason.CAPACITY)
    }

    /**
     * 视频专用的生效槽位上限 = min(时间预算槽位数, 容量槽位, 按字节算的最大帧数).
     *
     * 与 [effectiveSlotCap] 同构,另由 [VideoCapacity] 按 [measuredFloorBytes] 算出字节约束下的
     * 最大帧数;它严格最小时 reason=BYTES,并带上每帧字节与是否实测.
     */
    fun videoSlotCap(
        tier: BLEConstants.GenTier,
        measuredFloorBytes: Int?,
        msPerFrame: Long = 0L,
        timeBudgetMs: Long = TIME_BUDGET_MS,
    ): VideoTiming.SlotCap {
        // Same first two limits as effectiveSlotCap.
        val capByCapacity = tier.capacitySlots
        val capByTime = timeSlots(msPerFrame, timeBudgetMs)
        // The byte criterion also yields perFrameBytes and a measured flag, which are attached
        // only when bytes decide the cap.
        val criterion = VideoCapacity.criterion(tier, measuredFloorBytes)
        val capByBytes = criterion.maxFrames
        return when {
            // BYTES wins only when it is strictly below both other limits; a tie with either one
            // falls through to the branches below.
            capByBytes < capByTime && capByBytes < capByCapacity ->
                VideoTiming.SlotCap(capByBytes, VideoTiming.SlotCapReason.BYTES,
                    perFrameBytes = criterion.perFrameBytes, bytesMeasured = criterion.measured)
            // Otherwise the same time-versus-capacity rule as effectiveSlotCap applies, and the
            // SlotCap keeps its default byte fields.
            capByTime < capByCapacity ->
                VideoTiming.SlotCap(capByTime, VideoTiming.SlotCapReason.TIME)
            else -> VideoTiming.SlotCap(capByCapacity, VideoTiming.SlotCapReason.CAPACITY)
        }
    }

    /**
     * 时长预算下的槽位数 = floor(timeBudgetMs / msPerFrame),至少 1.
     * 任一参数 ≤0 时返 [Int.MAX_VALUE](不限时,由容量/字节侧接管).
     */
    private fun timeSlots(msPerFrame: Long, timeBudgetMs: Long): Int {
        // MAX_VALUE means no time limit, so any real capacity or byte cap is smaller.
        if (msPerFrame <= 0 || timeBudgetMs <= 0) return Int.MAX_VALUE
        // Floor division with a floor of 1, so a frame longer than the whole budget still gets one
        // slot; for example, 180000 / 400000 = 0, which becomes 1. The upper clamp keeps toInt
        // from overflowing with a large budget and a tiny frame time.
        return ((timeBudgetMs / msPerFrame).coerceAtLeast(1)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /** 播放时长展示,四舍五入到整秒: "1分54秒" / "42秒". */
    fun formatPlayback(ms: Long): String {
        // Negative input counts as 0, and adding 500 before dividing rounds half up; 114499 ms
        // becomes 114999 / 1000 = 114 s.
        val s = ((ms.coerceAtLeast(0) + 500) / 1000) // 四舍五入到整秒
        // 114 s splits into m = 1 and r = 54, giving "1分54秒".
        val m = s / 60
        val r = s % 60
        // The minutes part is left out when it is zero, so 42000 ms gives "42秒" and 0 ms gives
        // "0秒".
        return (if (m > 0) "${m}分" else "") + "${r}秒"
    }

    /**
     * 按 [speedSteps] 各档建整表: 每档经 [CuFileGenerator.planTimedMaterial] 规划,
     * 规划失败的档标 tooManySlots / overCapacity(不可用).
     */
    fun build(
        srcDelaysMs: List<Long>,
        trim: VideoTiming.Trim,
        tierUserBytes: Long,
        maxSlots: Int,
        speedSteps: IntArray = SPEED_STEPS,
        msPerFrame: Long = 0L,
        measuredFloorBytes: Int = 0,
        bytesVerified: Boolean = true,
    ): Table {
        // There is one row per speed step, in the same order, so suggestedRowForCap returns the
        // lowest usable speed when the steps ascend. Failure branches record zero decodes and zero
        // times, and set one disabling flag; NoFrames is flagged as overCapacity.
        val rows = speedSteps.map { pct ->
            when (val result = CuFileGenerator.planTimedMaterial(srcDelaysMs, pct, tierUserBytes, maxSlots)) {
                is CuFileGenerator.TimedPlanResult.Ok -> {
                    val material = result.material
                    val slots = material.slots.size
                    val rep = material.rep
                    // 按写入模式的总字节均摊到每槽
                    val perFrameBytes = when (rep.mode) {
                        // Integer division spreads the chosen mode's total evenly over the slots
                        // and drops the remainder; for example, 1000000 bytes over 3 slots gives
                        // 333333 bytes each. Any mode other than 0 or 2 uses rep.cap.
                        0 -> rep.raw565 / slots
                        2 -> rep.raw420 / slots
                        else -> rep.cap / slots
                    }
                    // This is 0 when the frame time is unknown, which build's callers must not
                    // read as an instant playback.
                    val estimatedMs = if (msPerFrame > 0L) slots * msPerFrame else 0L
                    // Planned rows clear both failure flags, so their usability depends only on
                    // the bytesVerified flag passed in.
                    Row(
                        BLEConstants.clampSpeedPct(pct),
                        material.plan.sourceFrames,
                        slots,
                        material.plan.droppedFrames,
                        material.plan.ceilingDelayMs,
                        rep.mode,
                        perFrameBytes,
                        rep.ladder,
                        rep.guaranteedMode,
                        CuRepresentation.budgetOf(slots, tierUserBytes),
                        slots * DECODES_PER_SLOT,
                        estimatedMs,
                        material.plan.plannedTotalMs,
                        tooManySlots = false,
                        overCapacity = false,
                        bytesVerified = bytesVerified,
                    )
                }
                is CuFileGenerator.TimedPlanResult.TooManySlots -> Row(
                    BLEConstants.clampSpeedPct(pct), srcDelaysMs.size, result.slots, 0, 50L, 3, 0L,
                    budget = CuRepresentation.budgetOf(result.slots, tierUserBytes),
                    decodes = 0, estimatedMs = 0L, playbackMs = 0L,
                    tooManySlots = true, overCapacity = false,
                )
                is CuFileGenerator.TimedPlanResult.OverCapacity -> Row(
                    BLEConstants.clampSpeedPct(pct), srcDelaysMs.size, 0, 0, 50L, 3, 0L,
                    budget = result.budget,
                    decodes = 0, estimatedMs = 0L, playbackMs = 0L,
                    tooManySlots = false, overCapacity = true,
                )
                is CuFileGenerator.TimedPlanResult.NoFrames -> Row(
                    BLEConstants.clampSpeedPct(pct), 0, 0, 0, 50L, 0, 0L,
                    budget = CuRepresentation.budgetOf(0, tierUserBytes),
                    decodes = 0, estimatedMs = 0L, playbackMs = 0L,
                    tooManySlots = false, overCapacity = true,
                )
            }
        }
        // sourceFrames is the count of source delays, one per frame.
        return Table(trim.startMs, trim.endMs, srcDelaysMs.size, maxSlots, rows, msPerFrame,
            measuredFloorBytes, bytesVerified)
    }

    /**
     * 一个速度档的时间表行.
     * - [slots] = 该档槽位数;
     * - [sourceFrames] 源有效帧数;[droppedFrames] 掉帧数;[ceilingMs] 帧时长上限.
     */
    class Row(
        val speedPct: Int,
        val sourceFrames: Int,
        val slots: Int,
        val droppedFrames: Int,
        val ceilingMs: Long,
        /** 写入模式: 0=RAW565 / 2=RAW420 / 3=COMPRESSED. */
        val mode: Int,
        /** 该模式每帧字节. */
        val perFrameBytes: Long,
        /** 兜底模式阶梯,默认只含 [mode]. */
        val ladder: List<Int> = listOf(mode),
        /** 保证可用的写入模式,无则 null. */
        val guaranteedMode: Int? = null,
        /** 容量预算([CuRepresentation.budgetOf]). */
        val budget: CuRepresentation.Budget,
        /** 本档解码次数 = [slots] × [DECODES_PER_SLOT]. */
        val decodes: Int,
        /** 估算时长(ms) = [slots] × msPerFrame;msPerFrame 无效时为 0. */
        val estimatedMs: Long,
        /** 规划的播放总时长(ms). */
        val playbackMs: Long,
        /** 槽位数超上限: 该档生成不出,禁用. */
        val tooManySlots: Boolean,
        /** 超出可用容量(或无帧): 禁用. */
        val overCapacity: Boolean,
        /** 档可用性是否基于已核实的字节数. */
        val bytesVerified: Boolean = true,
    ) {
        /** 该档有效容量字节数 = budget.cap. */
        val capBytes: Long get() = budget.cap
        /**
         * A tier is downloadable only if it planned successfully and its byte figures were
         * verified.
         */
        val usable: Boolean get() = !tooManySlots && !overCapacity && bytesVerified
        /** 该档 = 模式 0/2/3 的便捷判断. */
        val raw565: Boolean get() = mode == 0
        /**
         * The mode flags are exclusive, and a NoFrames row reports mode 0, so raw565 is true for
         * it.
         */
        val raw420: Boolean get() = mode == 2
        val compressed: Boolean get() = mode == 3
    }

    /**
     * 整表: trim 信息 + [maxSlots] 槽位上限 + 各档行.
     * UI 拿 [rows] 填 Spinner;[rowFor] 按用户选的速度取行;仅 [Row.usable] 的档允许下载.
     */
    class Table(
        val trimStartMs: Long,
        val trimEndMs: Long,
        /** 源有效帧总数. */
        val sourceFrames: Int,
        /** 槽位上限. */
        val maxSlots: Int,
        val rows: List<Row>,
        /** 算表时用的每帧时长(ms). */
        val msPerFrame: Long = 0,
        /** 实测字节下限;0=没拿到. */
        val measuredFloorBytes: Int = 0,
        /** 档可用性是否基于已核实的字节数. */
        val bytesVerified: Boolean = true,
    ) {
        /**
         * Derived from the trim bounds; for example, 5000 to 65000 gives 60000 ms.
         */
        val durationMs: Long get() = trimEndMs - trimStartMs

        /** 第一个可用且槽位数 ≤ [cap] 的行;无则 null. */
        fun suggestedRowForCap(cap: Int): Row? =
            rows.firstOrNull { it.usable && it.slots <= cap }

        /** 取速度最接近该倍速的时间表行(spinner 选档时映射). */
        fun rowFor(speedPct: Int): Row? {
            // An empty table returns null before any clamping.
            if (rows.isEmpty()) return null
            // The requested speed is clamped first so it is compared on the same scale as the
            // stored row speeds.
            val p = BLEConstants.clampSpeedPct(speedPct)
            // The nearest speed wins, and minByOrNull keeps the first of equal distances; with
            // steps 150 and 160 and an input the clamp leaves at 155, the result is 150.
            return rows.minByOrNull { kotlin.math.abs(it.speedPct - p) }
        }

        /** 本表是否覆盖给定 trim 边界. */
        fun coversTrim(startMs: Long, endMs: Long): Boolean =
            trimStartMs == startMs && trimEndMs == endMs
    }
}

package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 显示节拍：把源帧时长按倍速排成显示槽位，每个槽位不短于显示上限 [Plan.ceilingDelayMs]。
 * 倍速后短于上限的源帧被跳过（掉帧）；回放时 [nextSlot] 按时钟决定何时进入下一槽位。
 */
object FramePacer {

    /** 一个显示槽位：显示第 [srcIndex] 个源帧 [delayMs] 毫秒。 */
    class Slot(val srcIndex: Int, val delayMs: Long)

    /** 槽位计划：[sourceFrames] 个源帧排成 [slots]。 */
    class Plan(val slots: List<Slot>, val sourceFrames: Int, val ceilingDelayMs: Long) {
        val shownFrames: Int get() = slots.size
        val droppedFrames: Int get() = sourceFrames - shownFrames
        val dropsFrames: Boolean get() = droppedFrames > 0
        val plannedTotalMs: Long get() = slots.sumOf { it.delayMs }
    }

    /** [nextSlot] 的结果：[stopped] 不循环且已播完；[moved] 进入了新槽位 [slotPos]，截止于 [deadlineMs]。 */
    class Tick(val slotPos: Int, val deadlineMs: Long, val moved: Boolean, val stopped: Boolean)

    /**
     * 按倍速（百分比，100 = 原速）把源帧时长排成槽位：源帧在倍速后的时间轴上，每个槽位显示当时所在的源帧，
     * 持续到该帧结束，但至少 [ceilingDelayMs]；其间开始又结束的源帧不显示。
     */
    fun plan(
        srcDelaysMs: List<Long>,
        speedPct: Int,
        ceilingDelayMs: Long = BLEConstants.DISPLAY_CEILING_DELAY_MS,
    ): Plan {
        val pct = speedPct.coerceAtLeast(1).toLong()
        // 每个源帧在倍速后时间轴上的结束时刻（由累计时长换算，不累积舍入误差）。
        val ends = LongArray(srcDelaysMs.size)
        var sum = 0L
        for (i in srcDelaysMs.indices) {
            sum += srcDelaysMs[i].coerceAtLeast(0L)
            ends[i] = (sum * 100L + pct / 2) / pct
        }
        val slots = ArrayList<Slot>()
        var t = 0L
        var i = 0
        while (true) {
            while (i < ends.size && ends[i] <= t) i++
            if (i >= ends.size) break
            val end = maxOf(ends[i], t + ceilingDelayMs)
            slots += Slot(i, end - t)
            t = end
        }
        return Plan(slots, srcDelaysMs.size, ceilingDelayMs)
    }

    /** 每个源帧一个槽位，时长不变（不按倍速，不掉帧）。 */
    fun identity(delaysMs: List<Long>): Plan =
        Plan(delaysMs.mapIndexed { i, d -> Slot(i, d) }, delaysMs.size, BLEConstants.DISPLAY_CEILING_DELAY_MS)

    /**
     * 回放时钟：[nowMs] 未到 [deadlineMs] 时不动；到了就进入下一槽位（末尾按 [loop] 回到 0 或停止），
     * 新截止时刻接着旧截止时刻算；落后超过 [maxLagMs]（卡顿、后台）时从 [nowMs] 重新计时，不追帧。
     */
    fun nextSlot(
        slotPos: Int,
        deadlineMs: Long,
        slotDelaysMs: LongArray,
        nowMs: Long,
        loop: Boolean,
        maxLagMs: Long,
    ): Tick {
        if (slotDelaysMs.isEmpty()) return Tick(0, deadlineMs, moved = false, stopped = true)
        if (nowMs < deadlineMs) return Tick(slotPos, deadlineMs, moved = false, stopped = false)
        var next = slotPos + 1
        if (next >= slotDelaysMs.size) {
            if (!loop) return Tick(slotPos, deadlineMs, moved = false, stopped = true)
            next = 0
        }
        val base = if (nowMs - deadlineMs > maxLagMs) nowMs else deadlineMs
        return Tick(next, base + slotDelaysMs[next], moved = true, stopped = false)
    }
}

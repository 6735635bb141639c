package com.fenranix.cuso4__v1.util

/**
 * 组装结果：滚动计划及其帧预算。
 */
internal class ScrollPlanBundle(
    val plan: TextTimeline.ScrollPlan,
    val budget: TextTimeline.FrameBudget,
    val perFrameBytes: Int,
    val floorBytes: Int = 0,
)

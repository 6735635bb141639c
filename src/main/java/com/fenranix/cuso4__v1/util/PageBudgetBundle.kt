package com.fenranix.cuso4__v1.util

/**
 * 分页器需要的外部约定包：[budget] 是帧预算；[floorBytes] 是分页下界字节数（默认 0）。
 */
class PageBudgetBundle(
    val budget: TextTimeline.FrameBudget,
    val floorBytes: Int = 0,
)

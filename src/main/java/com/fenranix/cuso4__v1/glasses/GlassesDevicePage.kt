package com.fenranix.cuso4__v1.glasses

/** 当前页快照。 */
data class GlassesDevicePage(
    val pageIndex: Int,
    val pageCount: Int,
    val total: Int,
    val rows: List<GlassesDeviceRow>,
)

package com.fenranix.cuso4__v1.util

/**
 * 设备快照。
 */
data class DeviceSnapshot(
    val sn: Long?,
    val fwVer: String?,
    val tier: String?,
    val connected: Boolean
)

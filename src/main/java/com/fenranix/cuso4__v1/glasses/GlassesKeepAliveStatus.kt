package com.fenranix.cuso4__v1.glasses

/** 保活功能需要的平台事实。 */
data class GlassesKeepAliveStatus(
    val notificationsGranted: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val serviceRunning: Boolean = false,
)

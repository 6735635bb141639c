package com.fenranix.cuso4__v1.extension

/**
 * 门面事实源——纯数据。
 */
data class FactsInput(
    val connected: Boolean = false,
    val currentName: String? = null,
    val currentMac: String? = null,
    val batteryPercent: Int = -1,
    val charging: Int = -1,
    val lowBattery: Boolean = false,
    val temperatureC: Float = Float.NaN,
    val playState: Int = 0,
    val brightnessPercent: Int = -1,
    val queueSize: Int = 0,
    val queueCapacity: Int = 0,
    val queueBlocked: Boolean = false,
    val queuePortAvailable: Boolean = false,
    val latestCu: FactsCu? = null,
    val rows: List<FactsDeviceRow> = emptyList(),
    val groupManagedCount: Int = 0,
    val generating: Boolean = false,
    val generatePercent: Int = 0,
    val transferring: Boolean = false,
    val transferPercent: Int = 0,
    val sent: Boolean = false,
)

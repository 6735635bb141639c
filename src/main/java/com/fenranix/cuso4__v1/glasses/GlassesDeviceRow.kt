package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ui.device.PairedState

/** 设备列表中的一行。 */
data class GlassesDeviceRow(
    val index: Int,
    val mac: String,
    val name: String,
    val label: String,
    val state: PairedState,
    val connected: Boolean,
)

package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ui.device.PairedState

/**
 * 眼镜端一台已配对设备。
 *
 * - [index]：设备下标
 * - [mac]：设备 MAC
 * - [name]：设备名字
 * - [sn]：序列号（默认 0）
 * - [state]：配对状态（默认 S1）
 * - [connected]：是否已连接（默认 false）
 */
data class GlassesPairedDevice(
    val index: Int,
    val mac: String,
    val name: String,
    val sn: Long = 0,
    val state: PairedState = PairedState.S1,
    val connected: Boolean = false
)

package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 设备容量显示单一来源。
 *
 * flashBytes 实测值(> 0)优先; 否则按 modelCode 对应档位取容量; 均无则返回 null。
 */
object DeviceCapacity {

    fun displayBytes(flashBytes: Long?, modelCode: Int?): Long? {
        // A zero or negative measured size counts as absent, so the modelCode tier is used
        // instead.
        flashBytes?.takeIf { it > 0 }?.let { return it }
        return modelCode?.let { BLEConstants.GenTier.fromSnFlag(it)?.flashTotalBytes }
    }
}

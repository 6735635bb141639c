/*
 * Picks the highlighted slot index after a voice device command, clamping every input into the
 * list.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.glasses.voice.DeviceRef

/**
 * 算出目标切换后应高亮的槽位下标。
 *
 * size≤0 时返回 0。Current/Product 保持当前槽位。
 */
object GlassesSwitchHighlight {
    /**
     * Worked case: size 3 and current 7 give c = 2, so Next gives 0 and Index(5) gives 2.
     */
    fun target(current: Int, size: Int, device: DeviceRef): Int {
        if (size <= 0) return 0
        val last = size - 1
        val c = current.coerceIn(0, last)
        return when (device) {
            is DeviceRef.Index -> (device.oneBased - 1).coerceIn(0, last)
            DeviceRef.Prev -> if (c <= 0) last else c - 1 // 首项回绕到末项
            DeviceRef.Next -> if (c >= last) 0 else c + 1 // 末项回绕到首项
            DeviceRef.Current -> c
            DeviceRef.Product -> c
        }
    }
}

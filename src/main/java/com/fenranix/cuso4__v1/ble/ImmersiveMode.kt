package com.fenranix.cuso4__v1.ble

/**
 * 沉浸式传输状态单例（纯状态，不碰 BLE）。
 */
object ImmersiveMode {
    /** 沉浸开关。 */
    @Volatile var enabled = false
    /** 沉浸期已发帧数。 */
    @Volatile var framesSent = 0

    /** 重置：关闭沉浸并清零已发帧数。 */
    fun reset() { enabled = false; framesSent = 0 }

    /** 沉浸开启且已发过帧时隐藏进度条。 */
    fun hideProgress(): Boolean = enabled && framesSent > 0
}

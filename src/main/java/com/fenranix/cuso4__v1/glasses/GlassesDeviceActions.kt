/*
 * Device-page operations, each reporting a Boolean result to its caller.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 设备页动作：暂停/恢复与切换设备。
 */
interface GlassesDeviceActions {
    fun pauseResume(pause: Boolean): Boolean
    fun switchDevice(mac: String): Boolean
}

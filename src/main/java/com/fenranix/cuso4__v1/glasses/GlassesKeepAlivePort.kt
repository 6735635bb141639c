/*
 * Abstracts keep-alive service control and platform status queries behind three calls.
 */
package com.fenranix.cuso4__v1.glasses

/** 服务控制与平台状态的接口。 */
interface GlassesKeepAlivePort {
    fun status(): GlassesKeepAliveStatus

    fun startService(): Boolean

    fun stopService()
}

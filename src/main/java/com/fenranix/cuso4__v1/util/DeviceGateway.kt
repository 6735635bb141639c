/*
 * Abstracts device commands and status reads. Suspend methods carry out operations and report
 * success as a Boolean, while the plain getters return nullable status values. Two members have
 * default implementations that return null and false.
 */
package com.fenranix.cuso4__v1.util

/**
 * 设备操作与状态读取接口。
 */
interface DeviceGateway {
    suspend fun playCu(path: String): CuPlayResult
    fun deviceState(): Int?
    fun batteryPercent(): Int?
    fun userAreaBytes(): Long?
    fun heldSn(): Long?
    /** 屏幕开关。 */
    suspend fun setBacklight(on: Boolean): Boolean
    suspend fun setBrightness(level: Int): Boolean
    /** 转屏角度。 */
    suspend fun setRotation(angle: Int): Boolean
    /** 暂停/恢复循环。 */
    suspend fun pauseResume(pause: Boolean): Boolean
    /** 设备暂停状态是否与 [pause] 一致; 默认实现返回 null。 */
    suspend fun pauseStateMatches(pause: Boolean): Boolean? = null
    fun transferBusy(): Boolean
    /** 上次写入是否因过热被拒; 默认 false。 */
    fun lastWriteRejectedByOverheat(): Boolean = false

}

/*
 * Counts overheat incidents: each overheat NACK or stop event adds one to generation, so a changed
 * value means a new incident; other codes return false and leave it unchanged.
 */
package com.fenranix.cuso4__v1.ble

/**
 * 过热状态跟踪：每次过热 NACK 或停止事件递增 generation。
 */
class OverheatTracker {
    @Volatile var generation: Long = 0L
        private set

    /** NACK 错误码 7（过热）。*/
    fun onNack(errorCode: Byte): Boolean {
        if (errorCode != BLEConstants.NACK_ERR_OVERHEAT) return false
        generation++
        return true
    }

    /** 事件码 6（停止）。*/
    fun onEvent(eventCode: Int): Boolean {
        if (eventCode != BLEConstants.EVENT_STOPPED) return false
        generation++
        return true
    }
}

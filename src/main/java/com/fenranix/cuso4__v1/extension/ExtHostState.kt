/*
 * Process-wide snapshot of device status that update calls write and other code reads. Each update
 * method normalizes raw input before storing it, and reset restores every field to unknown. Each
 * field is volatile, but the fields are not updated together, so a reader can see values from
 * different updates.
 */
package com.fenranix.cuso4__v1.extension

/**
 * CU 状态快照（battery/charging/lowBattery/temp/playState/brightness），未知值为 -1 / NaN。
 */
object ExtHostState {
    @Volatile var batteryPercent: Int = -1
    @Volatile var charging: Int = -1     // 1 true, 0 false, -1 unknown
    @Volatile var lowBattery: Boolean = false
    @Volatile var temperatureC: Float = Float.NaN
    @Volatile var playState: Int = 0
    @Volatile var brightnessPercent: Int = -1

    fun updateBattery(percent: Int, chargeStatus: Int, tempC: Float) {
        // Clamped to 0..100, so 120 becomes 100 and -1 becomes 0; only reset can restore -1.
        batteryPercent = percent.coerceIn(0, 100)
        // 1 means charging, 0 and 2 mean not charging, and any other code means unknown.
        charging = when (chargeStatus) {
            0 -> 0
            1 -> 1
            2 -> 0
            else -> -1
        }
        temperatureC = tempC
    }

    fun updateStatus(paused: Boolean, chargingNow: Boolean, lowNow: Boolean, animStatus: Int) {
        lowBattery = lowNow
        // Overwrites the value set by updateBattery, so whichever update ran last decides
        // charging.
        charging = if (chargingNow) 1 else 0
        // animStatus 0, 1 and 2 map to 1, 2 and 3. Any other value falls back to paused, giving 3,
        // or else 0.
        playState = when (animStatus) {
            0 -> 1
            1 -> 2
            2 -> 3
            else -> if (paused) 3 else 0
        }
    }

    fun updateBrightness(level: Int) {
        brightnessPercent = level.coerceIn(0, 100)
    }

    fun reset() {
        batteryPercent = -1
        charging = -1
        lowBattery = false
        temperatureC = Float.NaN
        playState = 0
        brightnessPercent = -1
    }
}

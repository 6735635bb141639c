/*
 * Pairs an intent with optional slot values and derives a text id by appending one tagged segment
 * per set slot in a fixed order. Unset slots and the default Current device add nothing, so a step
 * holding only an intent gives just the intent name.
 */
package com.fenranix.cuso4__v1.glasses.voice

/**
 * One voice step: an intent together with its slot values.
 */
data class VoiceStep(
    val intent: VoiceIntent,
    val numberPercent: Int? = null,
    val targetDevice: DeviceRef = DeviceRef.Current,
    val target: TargetRef? = null,
    val photoCount: Int? = null,
    val angle: Int? = null,
    val backlightOn: Boolean? = null,
    val captureMode: CaptureModeSlot? = null,
) {
    /** Stable string fingerprint built from `(intent, slots)`. */
    fun id(): String = buildString {
        // Fixed order means equal steps give equal ids; angle 30 with Phone target yields
        // "<intent>:a=30:to=phone".
        append(intent.name)
        if (numberPercent != null) append(":n=").append(numberPercent)
        if (photoCount != null) append(":c=").append(photoCount)
        if (angle != null) append(":a=").append(angle)
        if (backlightOn != null) append(":on=").append(backlightOn)
        if (captureMode != null) append(":mode=").append(captureMode.name.lowercase())
        when (targetDevice) {
            DeviceRef.Current -> Unit
            DeviceRef.Product -> append(":dev=product")
            is DeviceRef.Index -> append(":dev=").append(targetDevice.oneBased)
            DeviceRef.Prev -> append(":dev=prev")
            DeviceRef.Next -> append(":dev=next")
        }
        when (target) {
            null -> Unit
            // This target is written as "display", not by its own name.
            TargetRef.Cuso4Device -> append(":to=display")
            TargetRef.Phone -> append(":to=phone")
        }
    }
}

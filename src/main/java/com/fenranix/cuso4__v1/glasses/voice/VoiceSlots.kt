package com.fenranix.cuso4__v1.glasses.voice

/**
 * Slot bag holding the values extracted from an utterance.
 */
data class VoiceSlots(
    val numberPercent: Int? = null,
    val numberRaw: String? = null,
    val targetDevice: DeviceRef = DeviceRef.Current,
    val explicitlyNamedDevice: Boolean = false,
    val target: TargetRef? = null,
    val photoCount: Int? = null,
    val angle: Int? = null,
    val backlightOn: Boolean? = null,
    val captureMode: CaptureModeSlot? = null,
)

package com.fenranix.cuso4__v1.glasses.voice

/**
 * Slot bag holding the values extracted from an utterance.
 */
data class VoiceSlots(
    val number: Int? = null,
    val numberRaw: String? = null,
    val device: DeviceRef = DeviceRef.Current,
    val deviceExplicit: Boolean = false,
    val target: TargetRef? = null,
    val count: Int? = null,
    val angle: Int? = null,
    val on: Boolean? = null,
    val captureMode: CaptureModeSlot? = null,
)

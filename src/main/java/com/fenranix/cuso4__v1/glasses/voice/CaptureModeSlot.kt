package com.fenranix.cuso4__v1.glasses.voice

/** 拍摄的单张/连拍槽位。 */
enum class CaptureModeSlot { SINGLE, MULTI }

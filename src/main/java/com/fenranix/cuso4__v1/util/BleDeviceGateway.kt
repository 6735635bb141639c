package com.fenranix.cuso4__v1.util

/** 设备层动画控制的状态字节编码。 */
const val DEVICE_STATE_PLAYING = 0
const val DEVICE_STATE_PAUSED = 1

/**
 * 把 BLE 侧的 animStatus 翻译成设备层状态字节；没有对应状态时返回 `null`
 * （调用方按 null 跳过发送）。
 */
fun deviceStateForAnim(animStatus: Int?): Int? = when (animStatus) {
    // Any other value, including null, gives null.
    1 -> DEVICE_STATE_PLAYING
    2 -> DEVICE_STATE_PAUSED
    else -> null
}

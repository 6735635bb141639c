/*
 * The outcome of one play request: either Ok, or the single reason playback did not start.
 */
package com.fenranix.cuso4__v1.util

/**
 * 一次播放请求的结果。[Ok] = 成功开播；其余皆为失败原因。
 */
sealed class CuPlayResult {
    object Ok : CuPlayResult()
    /** 设备忙。 */
    object DeviceBusy : CuPlayResult()
    /** 擦除失败。 */
    object EraseFailed : CuPlayResult()
    /** 传输失败。 */
    object TransferFailed : CuPlayResult()
}

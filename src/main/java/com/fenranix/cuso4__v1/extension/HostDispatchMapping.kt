package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.glasses.GlassesDispatchFailure
import com.fenranix.cuso4__v1.glasses.GlassesDispatchOutcome
import com.velsario.cuso4.contract.ErrorCode

/**
 * 扩展协议分发返回码映射
 *
 * [com.fenranix.cuso4__v1.glasses.GlassesDistributor] 的结果结构为"失败原因
 * 枚举 [GlassesDispatchFailure]"；协议要求返回单一协议级错误码 code。
 * 本映射将其收敛到 [ErrorCode] 的既有成员：
 *
 * - 已发送 → [ErrorCode.OK]
 * - 未连接 → [ErrorCode.NOT_CONNECTED]
 * - 传输占用 / 已在发送 → [ErrorCode.TRANSFERRING]
 * - 远端忙 → [ErrorCode.REMOTE_BUSY]
 * - 无最新 CU → [ErrorCode.NO_LATEST_CU]
 * - 文件无效 → [ErrorCode.FILE_CORRUPT]（CU 有效性校验失败）
 * - 超容量 → [ErrorCode.FILE_TOO_LARGE]
 * - 低电 → [ErrorCode.LOW_BATTERY]
 * - 擦除失败 → [ErrorCode.ERASE_FAILED]
 * - 设备忙 → [ErrorCode.DEVICE_BUSY]
 * - 快照/传输失败 → [ErrorCode.TRANSFER_FAILED]
 *
 * 纯函数、无状态。
 */
object HostDispatchMapping {

    /**
     * Both whens are exhaustive, so a new outcome or failure member will not compile until it is
     * mapped here.
     */
    fun codeOf(outcome: GlassesDispatchOutcome): ErrorCode = when (outcome) {
        is GlassesDispatchOutcome.Sent -> ErrorCode.OK
        is GlassesDispatchOutcome.Rejected -> when (outcome.failure) {
            GlassesDispatchFailure.NOT_CONNECTED -> ErrorCode.NOT_CONNECTED
            // 传输占用与已在发送均映射为 TRANSFERRING
            GlassesDispatchFailure.TRANSFER_BUSY,
            GlassesDispatchFailure.ALREADY_SENDING -> ErrorCode.TRANSFERRING
            GlassesDispatchFailure.REMOTE_BUSY -> ErrorCode.REMOTE_BUSY
            GlassesDispatchFailure.NO_FILE -> ErrorCode.NO_LATEST_CU
            // Failing the CU validity check is reported to the protocol as corruption.
            GlassesDispatchFailure.INVALID_FILE -> ErrorCode.FILE_CORRUPT
            GlassesDispatchFailure.OVER_CAPACITY -> ErrorCode.FILE_TOO_LARGE
            GlassesDispatchFailure.LOW_BATTERY -> ErrorCode.LOW_BATTERY
            GlassesDispatchFailure.ERASE_FAILED -> ErrorCode.ERASE_FAILED
            GlassesDispatchFailure.DEVICE_BUSY -> ErrorCode.DEVICE_BUSY
            // A snapshot copy failure and a transfer failure reach the caller as the same code, so
            // the caller cannot tell them apart.
            GlassesDispatchFailure.COPY_FAILED,
            GlassesDispatchFailure.TRANSFER_FAILED -> ErrorCode.TRANSFER_FAILED
        }
    }
}

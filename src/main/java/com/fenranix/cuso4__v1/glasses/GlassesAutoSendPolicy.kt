/*
 * Three pure mappings for auto-send results: result turns a dispatch outcome into a
 * GlassesAutoSendResult, noticeRes picks the string resource for a user notice, and logText gives
 * the log line. Each when has no else branch, so a new enum value or outcome subtype stops
 * compilation until it is mapped here.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R

/** 把回传眼镜的分发结果统一收敛为自动发送结果，并给出通知文案与日志文本。 */
internal object GlassesAutoSendPolicy {
    /**
     * Several failures collapse into one result: TRANSFER_FAILED, DEVICE_BUSY and COPY_FAILED all
     * give SEND_FAILED, so the notice cannot tell them apart.
     */
    fun result(outcome: GlassesDispatchOutcome): GlassesAutoSendResult = when (outcome) {
        is GlassesDispatchOutcome.Sent -> GlassesAutoSendResult.SENT
        is GlassesDispatchOutcome.Rejected -> when (outcome.failure) {
            GlassesDispatchFailure.NOT_CONNECTED -> GlassesAutoSendResult.NO_DEVICE
            GlassesDispatchFailure.TRANSFER_BUSY -> GlassesAutoSendResult.TRANSFER_BUSY
            GlassesDispatchFailure.REMOTE_BUSY -> GlassesAutoSendResult.REMOTE_BUSY
            GlassesDispatchFailure.ALREADY_SENDING -> GlassesAutoSendResult.SENDING
            GlassesDispatchFailure.LOW_BATTERY -> GlassesAutoSendResult.LOW_BATTERY
            GlassesDispatchFailure.INVALID_FILE -> GlassesAutoSendResult.FILE_INVALID
            GlassesDispatchFailure.OVER_CAPACITY -> GlassesAutoSendResult.OVER_CAPACITY
            GlassesDispatchFailure.ERASE_FAILED -> GlassesAutoSendResult.ERASE_FAILED
            GlassesDispatchFailure.TRANSFER_FAILED -> GlassesAutoSendResult.SEND_FAILED
            GlassesDispatchFailure.NO_FILE -> GlassesAutoSendResult.NO_FILE
            GlassesDispatchFailure.DEVICE_BUSY,
            GlassesDispatchFailure.COPY_FAILED -> GlassesAutoSendResult.SEND_FAILED
        }
    }

    /**
     * null means no notice text; OFF, GENERATION_FAILED, NOT_WIRED and NOT_READY get only a
     * logText line.
     */
    fun noticeRes(result: GlassesAutoSendResult): Int? = when (result) {
        GlassesAutoSendResult.SENT -> R.string.glasses_notice_auto_sent
        GlassesAutoSendResult.NO_DEVICE -> R.string.glasses_notice_not_connected
        GlassesAutoSendResult.TRANSFER_BUSY -> R.string.glasses_notice_transfer_busy
        GlassesAutoSendResult.REMOTE_BUSY -> R.string.glasses_notice_remote_busy
        GlassesAutoSendResult.SENDING -> R.string.glasses_notice_sending_wait
        GlassesAutoSendResult.LOW_BATTERY -> R.string.glasses_notice_low_battery
        GlassesAutoSendResult.FILE_INVALID -> R.string.glasses_notice_file_broken
        GlassesAutoSendResult.OVER_CAPACITY -> R.string.glasses_notice_file_too_big
        GlassesAutoSendResult.ERASE_FAILED -> R.string.glasses_notice_erase_failed
        GlassesAutoSendResult.SEND_FAILED -> R.string.glasses_notice_send_failed
        GlassesAutoSendResult.NO_FILE -> R.string.glasses_notice_no_file
        GlassesAutoSendResult.OFF,
        GlassesAutoSendResult.GENERATION_FAILED,
        GlassesAutoSendResult.NOT_WIRED,
        GlassesAutoSendResult.NOT_READY -> null
    }

    /**
     * Unlike noticeRes, every result, including OFF and GENERATION_FAILED, has a log line.
     */
    fun logText(result: GlassesAutoSendResult): String = when (result) {
        GlassesAutoSendResult.SENT -> "自动发送：成功"
        GlassesAutoSendResult.NO_DEVICE -> "自动发送：跳过（未连接设备）"
        GlassesAutoSendResult.TRANSFER_BUSY -> "自动发送：跳过（正在传输）"
        GlassesAutoSendResult.SENDING -> "自动发送：跳过（已在发送）"
        GlassesAutoSendResult.REMOTE_BUSY -> "自动发送：跳过（远控占用）"
        // The 10% figure is only text; nothing in this object compares battery levels.
        GlassesAutoSendResult.LOW_BATTERY -> "自动发送：跳过（电量低于 10%）"
        GlassesAutoSendResult.FILE_INVALID -> "自动发送：跳过（文件校验失败）"
        GlassesAutoSendResult.OVER_CAPACITY -> "自动发送：跳过（超出设备容量）"
        GlassesAutoSendResult.ERASE_FAILED -> "自动发送：跳过（擦除失败）"
        GlassesAutoSendResult.SEND_FAILED -> "自动发送：跳过（发送失败）"
        GlassesAutoSendResult.GENERATION_FAILED -> "自动发送：不触发（生成失败）"
        GlassesAutoSendResult.NO_FILE -> "自动发送：跳过（没有文件）"
        GlassesAutoSendResult.OFF -> "自动发送：跳过（开关关闭）"
        GlassesAutoSendResult.NOT_WIRED -> "自动发送：跳过（分发器未装配）"
        GlassesAutoSendResult.NOT_READY -> "自动发送：跳过（会话未就绪）"
    }
}

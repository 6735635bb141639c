/*
 * Maps a connection rejection reason to the title and message strings shown to the user; only a
 * transfer in progress gets a title.
 */
package com.fenranix.cuso4__v1.ui.device

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.ConnectionArbiter.RejectReason

object DeviceNotices {
    /**
     * A null reason or any unlisted value falls back to the generic BLE error message.
     */
    fun forReject(reason: RejectReason?): UserNotice = when (reason) {
        RejectReason.TRANSFER_IN_PROGRESS ->
            UserNotice(R.string.dialog_switch_blocked_title, R.string.dialog_switch_blocked_msg)
        RejectReason.REMOTE_OCCUPIED ->
            UserNotice(null, R.string.dialog_remote_occupied_msg)
        RejectReason.NOT_TAKEN_OVER ->
            UserNotice(null, R.string.reason_not_taken_over)
        RejectReason.REMOTE_BUSY ->
            UserNotice(null, R.string.reason_remote_executing)
        else ->
            UserNotice(null, R.string.reason_ble_error)
    }
}

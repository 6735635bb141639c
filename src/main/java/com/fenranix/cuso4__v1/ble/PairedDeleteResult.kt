/*
 * Outcome of removing a paired device: three singleton cases plus Rejected, which wraps a
 * ConnectionArbiter reason; FirmwareRejected still counts as accepted, since only Rejected sets
 * accepted false.
 */
package com.fenranix.cuso4__v1.ble

/**
 * 移除已配对设备的结果。
 *
 * [accepted]：除 [Rejected] 外均视为已受理；[Rejected] 携带拒绝原因，可由 [rejectReason] 取得。
 */
sealed class PairedDeleteResult {
    object Forgotten : PairedDeleteResult()
    object FirmwareRejected : PairedDeleteResult()
    object LocalOnly : PairedDeleteResult()
    /** 仲裁拒绝，带拒绝原因 */
    data class Rejected(val reason: ConnectionArbiter.RejectReason) : PairedDeleteResult()

    val accepted: Boolean get() = this !is Rejected
    fun rejectReason(): ConnectionArbiter.RejectReason? = (this as? Rejected)?.reason
}

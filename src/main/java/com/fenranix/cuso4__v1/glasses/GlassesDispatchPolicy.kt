/*
 * Turns a snapshot of dispatch gates into exactly one allow-or-deny decision, checking connection,
 * file presence, validity, capacity and battery in that order, so the first failing gate names the
 * reason. It reads only the gate values passed in. Play results are mapped separately onto the
 * same failure type, so callers report one kind of rejection.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.util.CuPlayResult

/**
 * 纯函数策略：根据门禁快照得到唯一决策。
 * 顺序：连接→文件→有效→容量→电量→送达。
 */
object GlassesDispatchPolicy {

    /** 由实时快照得到唯一决策 */
    fun decide(gate: GlassesDispatchGate): GlassesDispatchDecision {
        val mac = when (val d = gate.dispatch) {
            is ConnectionArbiter.LocalDispatch.Rejected -> {
                // Any other arbiter reason falls back to NOT_CONNECTED.
                val f = when (d.reason) {
                    ConnectionArbiter.RejectReason.NOT_CONNECTED ->
                        GlassesDispatchFailure.NOT_CONNECTED
                    ConnectionArbiter.RejectReason.TRANSFER_IN_PROGRESS ->
                        GlassesDispatchFailure.TRANSFER_BUSY
                    ConnectionArbiter.RejectReason.REMOTE_OCCUPIED ->
                        GlassesDispatchFailure.REMOTE_BUSY
                    else -> GlassesDispatchFailure.NOT_CONNECTED
                }
                return GlassesDispatchDecision.Deny(f)
            }
            is ConnectionArbiter.LocalDispatch.Ready -> d.mac
        }
        val file = gate.file
        // A zero-byte file counts as missing, so it reports NO_FILE rather than INVALID_FILE.
        if (file == null || gate.sizeBytes <= 0L) {
            return GlassesDispatchDecision.Deny(GlassesDispatchFailure.NO_FILE)
        }
        if (!gate.valid) {
            return GlassesDispatchDecision.Deny(GlassesDispatchFailure.INVALID_FILE)
        }
        val capacity = gate.capacityBytes
        // Null or non-positive capacity skips this check; size 2000 against capacity 1000 is
        // denied.
        if (capacity != null && capacity > 0L && gate.sizeBytes > capacity) {
            return GlassesDispatchDecision.Deny(GlassesDispatchFailure.OVER_CAPACITY)
        }
        // A null battery reading does not block: 9 denies, while 10 and null pass.
        val battery = gate.batteryPercent
        // 电量低于 10% 不发送
        if (battery != null && battery < 10) {
            return GlassesDispatchDecision.Deny(GlassesDispatchFailure.LOW_BATTERY)
        }
        return GlassesDispatchDecision.Allow(mac, file)
    }

    /** 播放结果 → 统一拒绝语义（Ok 返回 null，其余映射为失败原因） */
    fun playFailure(result: CuPlayResult): GlassesDispatchFailure? = when (result) {
        CuPlayResult.Ok -> null
        CuPlayResult.DeviceBusy -> GlassesDispatchFailure.DEVICE_BUSY
        CuPlayResult.EraseFailed -> GlassesDispatchFailure.ERASE_FAILED
        CuPlayResult.TransferFailed -> GlassesDispatchFailure.TRANSFER_FAILED
    }
}

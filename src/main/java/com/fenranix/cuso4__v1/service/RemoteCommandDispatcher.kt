/*
 * Turns the arbiter's callback-based remote execution into a suspending call and maps each
 * RemoteResult to an ExecOutcome for reporting. Ok becomes a bare OK. Failed reuses an ExecOutcome
 * carried in detail; otherwise deviceError chooses EXEC_DEVICE_OFFLINE or EXEC_TRANSFER_FAILED,
 * with a default text when the reason is blank. Rejected maps REMOTE_BUSY to EXEC_DEVICE_BUSY and
 * every other reason to EXEC_DEVICE_OFFLINE. localFailure applies the same deviceError rule.
 */
package com.fenranix.cuso4__v1.service

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.util.ExecOutcome
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 远控命令编排 —— 将待执行命令经 [ConnectionArbiter.requestRemoteExecute]
 * 交由远程执行，并把远程执行结果翻译回 [ExecOutcome]。
 *
 * 被拒即为失败。
 */
object RemoteCommandDispatcher {

    /**
     * Stays suspended until the arbiter calls back. The isActive check ignores a callback that
     * arrives after the caller was cancelled, or after an earlier callback already resumed it,
     * because resuming twice would throw.
     */
    suspend fun execute(
        arbiter: ConnectionArbiter,
        command: ConnectionArbiter.RemoteCommand,
    ): ExecOutcome = suspendCancellableCoroutine { cont ->
        arbiter.requestRemoteExecute(command) { result ->
            if (cont.isActive) cont.resume(toExecOutcome(result))
        }
    }

    /** 将 arbiter 的远程执行结果映射为上报用的 [ExecOutcome]。 */
    fun toExecOutcome(result: ConnectionArbiter.RemoteResult): ExecOutcome = when (result) {
        is ConnectionArbiter.RemoteResult.Ok ->
            ExecOutcome(CmdApi.ReportState.OK)
        is ConnectionArbiter.RemoteResult.Failed ->
            result.detail as? ExecOutcome ?: ExecOutcome(
                state = CmdApi.ReportState.FAIL,
                errorCode = if (result.deviceError) ApiCode.EXEC_DEVICE_OFFLINE
                else ApiCode.EXEC_TRANSFER_FAILED,
                errorText = result.reason.ifBlank { "远程执行失败" },
            )
        is ConnectionArbiter.RemoteResult.Rejected ->
            // 拒绝即未执行：busy 单独映射，其余同为 4001
            ExecOutcome(
                state = CmdApi.ReportState.FAIL,
                errorCode =
                    if (result.reason == ConnectionArbiter.RejectReason.REMOTE_BUSY) ApiCode.EXEC_DEVICE_BUSY
                    else ApiCode.EXEC_DEVICE_OFFLINE,
                errorText = "远控未执行（${result.reason.name}）",
            )
    }

    /** 构造一个本地即失败的 [ExecOutcome]；[deviceError] 决定错误码。 */
    fun localFailure(reason: String, deviceError: Boolean = true): ExecOutcome = ExecOutcome(
        state = CmdApi.ReportState.FAIL,
        errorCode = if (deviceError) ApiCode.EXEC_DEVICE_OFFLINE else ApiCode.EXEC_TRANSFER_FAILED,
        errorText = reason,
    )
}

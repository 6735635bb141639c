/*
 * Runs a remote-control command inside the service process and reports the result through a
 * callback. execute unwraps a Payload from the RemoteCommand, then launches on scope. The
 * coroutine first waits until the gateway holds the command's target serial, then calls the
 * injected execute function. It passes that function's ExecOutcome back as a RemoteResult, so
 * failures reach onResult instead of being thrown.
 */
package com.fenranix.cuso4__v1.service

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.util.DeviceGateway
import com.fenranix.cuso4__v1.util.ExecOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 服务进程内执行远控后台命令的编排。
 *   1. 等待目标设备 sn 就绪 —— 超时即失败上报；
 *   2. 经 [execute] 执行命令；
 *   3. 整个过程只产出 [ConnectionArbiter.RemoteResult]：远控不抛出。
 *
 * 执行在 [scope] 上异步进行。
 */
class RemoteCmdRunner(
    private val gateway: DeviceGateway,
    private val scope: CoroutineScope,
    private val execute: suspend (CmdApi.PendingCmd, Boolean) -> ExecOutcome,
    private val snWaitTimeoutMs: Long = SN_WAIT_TIMEOUT_MS,
    private val pollMs: Long = POLL_MS,
    private val log: (String) -> Unit = {},
) : ConnectionArbiter.RemoteExecutor {

    // Expected type of RemoteCommand.payload; agentEnabled is passed through unchanged as the
    // second argument of the injected execute function.
    data class Payload(val cmd: CmdApi.PendingCmd, val agentEnabled: Boolean)

    override fun execute(command: ConnectionArbiter.RemoteCommand, onResult: (ConnectionArbiter.RemoteResult) -> Unit) {
        /**
         * A missing or wrongly typed payload fails right away on the caller's thread, before any
         * coroutine is launched.
         */
        val payload = command.payload as? Payload
        if (payload == null) {
            log("cmd ${command.id} 远控载荷缺失，无法执行")
            onResult(ConnectionArbiter.RemoteResult.Failed("远控载荷缺失（期望 RemoteCmdRunner.Payload）", deviceError = true))
            return
        }
        /**
         * From here on onResult runs from the coroutine on scope, not on the caller's thread.
         */
        scope.launch {
            val cmd = payload.cmd
            if (!awaitTargetSn(cmd.sn)) {
                log("cmd ${cmd.cmdId} 等待设备 SN ${cmd.sn} 超时")
                onResult(ConnectionArbiter.RemoteResult.Failed("设备未就绪：未确认 SN ${cmd.sn}", deviceError = true))
                return@launch
            }
            val outcome = try {
                execute(cmd, payload.agentEnabled)
            } catch (t: Throwable) {
                // 执行侧抛出的异常归入异常类结果后继续上报（远控不抛出）
                log("cmd ${cmd.cmdId} 执行异常: ${t.message}")
                // Falls back to the exception's simple class name when it has no message.
                ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_TRANSFER_FAILED, "执行异常: ${t.message ?: t.javaClass.simpleName}")
            }
            log("cmd ${cmd.cmdId} 执行完成: ${outcome.state} err=${outcome.errorCode ?: "-"}")
            // On failure the full outcome goes into detail, so
            // RemoteCommandDispatcher.toExecOutcome returns it as is rather than rebuilding an
            // error code.
            onResult(
                if (outcome.ok) ConnectionArbiter.RemoteResult.Ok
                else ConnectionArbiter.RemoteResult.Failed(outcome.errorText ?: "执行失败", detail = outcome)
            )
        }
    }

    // Returns true at once if the serial already matches; otherwise polls every pollMs until it
    // does, and a withTimeoutOrNull expiry yields null, mapped to false. With the defaults of
    // 10000 ms and 100 ms that is about 100 polls.
    private suspend fun awaitTargetSn(sn: Long): Boolean {
        if (gateway.heldSn() == sn) return true
        return withTimeoutOrNull(snWaitTimeoutMs) {
            while (gateway.heldSn() != sn) delay(pollMs)
            true
        } ?: false
    }

    companion object {
        const val SN_WAIT_TIMEOUT_MS = 10_000L
        const val POLL_MS = 100L
    }
}

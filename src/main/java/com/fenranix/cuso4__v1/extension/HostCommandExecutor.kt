/*
 * Runs remote commands against the glasses. HostCommandPolicy checks each command's shape first.
 * Then readiness is checked, and the request id goes through a sliding window that refuses
 * repeats. Send-latest is handed to HostDistributor, which reports its outcome later through the
 * callback. Every other kind runs synchronously in dispatch, and its Boolean becomes an OK or
 * INTERNAL result that reaches the callback before the accept is returned. Brightness commands
 * read and update the mirrored level in ExtHostState.
 */
package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.glasses.AppGlassesDeviceActions
import com.fenranix.cuso4__v1.glasses.GlassesDispatchOutcome
import com.velsario.cuso4.contract.CommandAccept
import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.RequestIdWindow

/**
 * 调试/遥控指令执行。
 *
 * 校验失败或未就绪 → 立即回带错误码的 [CommandAccept]；已受理 → 回 OK，并经 callback 回 [CommandResult]。
 */
class HostCommandExecutor(private val app: CUSO4Application) {

    private val actions = AppGlassesDeviceActions(app)
    /**
     * Created on first use, so HostDistributor is only built once a send-latest command gets past
     * the checks.
     */
    private val distributor by lazy { HostDistributor(app) }
    /** 最近受理的 requestId；重复的回 DUPLICATE_REQUEST。 */
    private val requestIds = RequestIdWindow(Contract.REQUEST_ID_HISTORY)

    fun execute(command: CommandRequest?, callback: IGlassesHostCallback?): CommandAccept {
        // 前置：校验 + 就绪
        val pre = HostCommandPolicy.check(command)
        if (pre != ErrorCode.OK) return ContractDefaults.commandAccept(pre)
        // check returned OK, so command is non-null here; this statement smart-casts it for the
        // rest of the method.
        command!!
        // Checked before acceptIfNew sees the id, so a generate refused for a missing queue port
        // does not reach the request-id window.
        if (command.kind == Contract.COMMAND_GENERATE && app.glassesQueuePort == null) {
            return ContractDefaults.commandAccept(ErrorCode.NOT_READY)
        }
        // Kind 10 reports its outcome only through the callback. Without one the outcome would be
        // lost, so the command is refused, before its request id is recorded.
        if (command.kind == Contract.COMMAND_SEND_LATEST && callback == null) return ContractDefaults.commandAccept(ErrorCode.NOT_READY)
        // The id is taken before dispatch runs, so a command that later fails still counts as seen
        // for its id.
        if (!requestIds.acceptIfNew(command.requestId)) return ContractDefaults.commandAccept(ErrorCode.DUPLICATE_REQUEST)

        // 发送最新结果经 distributor 异步回调结果，不走 write()
        if (command.kind == Contract.COMMAND_SEND_LATEST) {
            // Refused above when there is no callback, so this assertion cannot throw.
            callback!!
            // The lambda may run after execute has returned. effective is true only for a Sent
            // outcome. runCatching keeps a throwing callback from escaping into the distributor.
            distributor.sendLatest { outcome ->
                runCatching {
                    callback.onCommandResult(
                        ContractDefaults.commandResult(
                            command.requestId,
                            HostDispatchMapping.codeOf(outcome),
                            effective = outcome is GlassesDispatchOutcome.Sent,
                        ),
                    )
                }
            }
            // OK here only means the command was accepted; the real outcome arrives through the
            // callback.
            return ContractDefaults.commandAccept(ErrorCode.OK)
        }

        // An exception thrown by dispatch is treated like false, so it is reported as INTERNAL
        // rather than propagated.
        val executed = runCatching { dispatch(command) }
        val resultCode = executed.getOrDefault(false)
        val result = ContractDefaults.commandResult(
            command.requestId,
            if (resultCode) ErrorCode.OK else ErrorCode.INTERNAL,
            effective = resultCode,
        )
        // The callback is optional, and any exception it throws is swallowed so the accept is
        // still returned.
        runCatching { callback?.onCommandResult(result) }
        return ContractDefaults.commandAccept(ErrorCode.OK)
    }

    /**
     * Any kind not listed returns false, which execute reports as INTERNAL.
     */
    private fun dispatch(command: CommandRequest): Boolean = when (command.kind) {
        Contract.COMMAND_SET_BRIGHTNESS -> setBrightness(command.arg0)
        Contract.COMMAND_BRIGHTNESS_UP -> stepBrightness(STEP_PERCENT)
        Contract.COMMAND_BRIGHTNESS_DOWN -> stepBrightness(-STEP_PERCENT)
        Contract.COMMAND_SET_BACKLIGHT -> write(ProtocolHelper.makeBacklight(command.arg0))
        Contract.COMMAND_SET_ROTATION -> write(ProtocolHelper.makeSetRotation(command.arg0))
        Contract.COMMAND_PAUSE -> actions.pauseResume(true)
        Contract.COMMAND_RESUME -> actions.pauseResume(false)
        // A null textArg returns false without calling switchDevice.
        Contract.COMMAND_SWITCH_DEVICE -> command.textArg?.let { actions.switchDevice(it) } ?: false
        // A missing queue port or an exception from generate both give false.
        Contract.COMMAND_GENERATE -> runCatching { app.glassesQueuePort?.generate() ?: false }.getOrDefault(false)
        else -> false
    }

    /** 从镜像亮度 ± step，clamp [0,100]，写入后乐观更新镜像。镜像未知 → false。 */
    private fun stepBrightness(delta: Int): Boolean {
        val current = ExtHostState.brightnessPercent
        if (current < 0) return false
        // Example: mirror 95 plus 10 gives 105, which is clamped to 100; a mirror of 5 minus 10
        // becomes 0.
        return setBrightness((current + delta).coerceIn(0, 100))
    }

    /** 写入亮度 [level]；镜像只在写成功后更新，写失败时保持原值。 */
    private fun setBrightness(level: Int): Boolean {
        val ok = write(ProtocolHelper.makeSetBrightness(level))
        if (ok) ExtHostState.updateBrightness(level)
        return ok
    }

    private fun write(frame: ByteArray): Boolean {
        // When disconnected, no frame is written; an exception from write also gives false.
        if (!app.bleClient.isConnected()) return false
        return runCatching { app.bleClient.write(frame); true }.getOrDefault(false)
    }

    private companion object {
        /**
         * Step size for brightness up and down, in percentage points.
         */
        const val STEP_PERCENT = 10
    }
}

/*
 * Validates a command before it runs. A null command, a non-positive requestId, an out-of-range
 * arg0, or a blank or too-long textArg gives INVALID_ARGUMENT. Kinds that Contract.isValidCommand
 * accepts but that are not handled here give NOT_READY. The queue-port and callback readiness
 * checks are left to HostCommandExecutor.
 */
package com.fenranix.cuso4__v1.extension

import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ErrorCode

/**
 * 调试/遥控指令策略——执行前校验。
 */
object HostCommandPolicy {

    /**
     * @return [ErrorCode.OK]（允许执行）/ INVALID_ARGUMENT（形参越界或 kind 未定义）/
     *         NOT_READY（kind 合法但手机侧无对应动作）。
     */
    fun check(command: CommandRequest?): ErrorCode {
        if (command == null) return ErrorCode.INVALID_ARGUMENT
        // A requestId of 0 or below is rejected for every kind.
        if (command.requestId <= 0) return ErrorCode.INVALID_ARGUMENT
        return when (command.kind) {
            Contract.COMMAND_SET_BRIGHTNESS -> if (command.arg0 in 0..100) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            Contract.COMMAND_SET_BACKLIGHT -> if (command.arg0 == 0 || command.arg0 == 1) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            // Example: rotation 3 passes, while 4 or -1 is rejected.
            Contract.COMMAND_SET_ROTATION -> if (command.arg0 in 0..3) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            Contract.COMMAND_SWITCH_DEVICE -> {
                val name = command.textArg
                // A whitespace-only name counts as blank and is rejected.
                if (name.isNullOrBlank() || name.length > Contract.MAX_TEXT_ARG) ErrorCode.INVALID_ARGUMENT else ErrorCode.OK
            }
            Contract.COMMAND_BRIGHTNESS_UP,
            Contract.COMMAND_BRIGHTNESS_DOWN,
            Contract.COMMAND_PAUSE,
            Contract.COMMAND_RESUME,
            -> ErrorCode.OK
            Contract.COMMAND_GENERATE -> {
                // 队列端口缺失时由 HostCommandExecutor 回 NOT_READY
                ErrorCode.OK
            }
            // The requirement that send-latest has a callback is enforced in HostCommandExecutor,
            // not here.
            Contract.COMMAND_SEND_LATEST -> ErrorCode.OK
            // 未知 kind：合法但无手机侧动作能力 → NOT_READY
            else -> if (Contract.isValidCommand(command.kind)) ErrorCode.NOT_READY else ErrorCode.INVALID_ARGUMENT
        }
    }
}

package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.CUSO4Application
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.VoiceIntent

/**
 * Dispatches fixed VoiceIntents by mapping them onto the command channel.
 */
class HostVoiceIntentExecutor(
    private val app: CUSO4Application,
    private val commands: HostCommandExecutor,
) {
    fun deliver(intent: VoiceIntent?, callback: IGlassesHostCallback?) {
        val request = VoiceIntentMapper.toCommand(intent)
        if (request == null) {
            // Answer every unmappable VoiceIntent with requestId > 0 with NOT_READY,
            // without a follow-up result.
            val reqId = intent?.requestId ?: 0
            // For a null intent or a requestId of 0 or below, no reply is sent at all.
            if (reqId > 0) {
                // Exceptions thrown by the callback are swallowed, so deliver never throws from
                // this path.
                runCatching {
                    callback?.onCommandResult(
                        ContractDefaults.commandResult(reqId, ErrorCode.NOT_READY, effective = false),
                    )
                }
            }
            return
        }
        commands.execute(request, callback)
    }
}

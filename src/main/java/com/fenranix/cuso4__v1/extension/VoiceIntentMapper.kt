package com.fenranix.cuso4__v1.extension

import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.VoiceIntent

object VoiceIntentMapper {
    /**
     * Map a wire VoiceIntent to an internal CommandRequest (command channel only).
     * Invalid/unmappable intents return null; the caller answers with
     * onCommandResult(requestId, NOT_READY) when requestId>0.
     */
    fun toCommand(intent: VoiceIntent?): CommandRequest? {
        if (intent == null) return null
        // The intent code is validated before slots are looked at.
        if (!Contract.isValidIntent(intent.intent)) return null
        val slots = intent.slots
        // A valid intent without slots is rejected; the caller answers NOT_READY.
        if (slots == null) return null
        // Intent codes mapped onto command kinds.
        return when (intent.intent) {
            1 -> {
                val index = slots.number ?: return null
                // The accepted range is 0 to 100 inclusive.
                if (index < 0 || index >= 101) null
                else command(intent, 1, index)
            }
            2 -> command(intent, 2, 0)
            3 -> command(intent, 3, 0)
            // Intents 4 and 5 share kind 4 and differ only in arg0 (1 and 0).
            4 -> command(intent, 4, 1)
            5 -> command(intent, 4, 0)
            // Only right angles map, for example 90 becomes 1. Any other angle makes the intent
            // unmappable.
            6 -> rotationFromAngle(slots.angle)?.let { command(intent, 5, it) }
            7 -> command(intent, 6, 0)
            8 -> command(intent, 7, 0)
            // Codes 9 and 10 have no mapping and fall through to null.
            11 -> command(intent, 9, 0)
            12 -> command(intent, 10, 0)
            else -> null
        }
    }

    private fun rotationFromAngle(angle: Int): Int? = when (angle) {
        0 -> 0
        90 -> 1
        180 -> 2
        270 -> 3
        else -> null
    }

    private fun command(intent: VoiceIntent, kind: Int, arg0: Int) = CommandRequest().apply {
        requestId = intent.requestId
        this.kind = kind
        this.arg0 = arg0
        // arg1 and textArg are always cleared, so only kind and arg0 carry data.
        arg1 = 0
        textArg = null
    }
}

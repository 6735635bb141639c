/*
 * Converts a wire VoiceIntent into a CommandRequest for the command channel, or null when it
 * cannot. toCommand returns null for a null intent, for a code that Contract.isValidIntent
 * rejects, and for missing slots. Otherwise it maps the intent code to a command kind with one
 * integer argument. The request id is copied so that the command result can be matched to the
 * intent.
 */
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
        if (!Contract.isValidIntent(intent.intent)) return null
        val slots = intent.slots
        // A valid intent without slots is rejected; the caller answers NOT_READY.
        if (slots == null) return null
        // Intent codes mapped onto command kinds.
        return when (intent.intent) {
            Contract.INTENT_BRIGHTNESS_SET -> {
                // A missing number yields null. The accepted range is 0 to 100 inclusive, so 100
                // passes and 101 or -1 return null.
                val index = slots.number ?: return null
                if (index < 0 || index >= 101) null
                else command(intent, Contract.COMMAND_SET_BRIGHTNESS, index)
            }
            Contract.INTENT_BRIGHTNESS_UP -> command(intent, Contract.COMMAND_BRIGHTNESS_UP, 0)
            Contract.INTENT_BRIGHTNESS_DOWN -> command(intent, Contract.COMMAND_BRIGHTNESS_DOWN, 0)
            // The backlight state goes in arg0, with 1 for on and 0 for off.
            Contract.INTENT_BACKLIGHT_ON -> command(intent, Contract.COMMAND_SET_BACKLIGHT, 1)
            Contract.INTENT_BACKLIGHT_OFF -> command(intent, Contract.COMMAND_SET_BACKLIGHT, 0)
            // An angle that rotationFromAngle cannot map makes the whole intent null, so the
            // caller answers NOT_READY.
            Contract.INTENT_ROTATION_SET ->
                rotationFromAngle(slots.angle)?.let { command(intent, Contract.COMMAND_SET_ROTATION, it) }
            Contract.INTENT_PAUSE -> command(intent, Contract.COMMAND_PAUSE, 0)
            Contract.INTENT_RESUME -> command(intent, Contract.COMMAND_RESUME, 0)
            Contract.INTENT_GENERATE -> command(intent, Contract.COMMAND_GENERATE, 0)
            Contract.INTENT_SEND_LATEST -> command(intent, Contract.COMMAND_SEND_LATEST, 0)
            else -> null
        }
    }

    /**
     * Only exact multiples of 90 from 0 to 270 map to quarter-turn steps. For example, 270 gives
     * 3, while 45 or 360 give null.
     */
    private fun rotationFromAngle(angle: Int): Int? = when (angle) {
        0 -> 0
        90 -> 1
        180 -> 2
        270 -> 3
        else -> null
    }

    /**
     * Each call builds a fresh request. arg1 and textArg are always set to 0 and null, because
     * none of the mapped intents carries a second argument or text.
     */
    private fun command(intent: VoiceIntent, kind: Int, arg0: Int) = CommandRequest().apply {
        requestId = intent.requestId
        this.kind = kind
        this.arg0 = arg0
        arg1 = 0
        textArg = null
    }
}

package com.fenranix.cuso4__v1.glasses.voice

/**
 * A compiled execution plan for a voice command. Plans containing a send step
 * need confirmation by default.
 */
data class VoicePlan(
    val command: VoiceCommand,
    val steps: List<VoiceStep> = command.steps,
    val needsConfirmation: Boolean = steps.any { it.intent == VoiceIntent.SEND }
)

package com.fenranix.cuso4__v1.glasses.voice

/**
 * Outcome of executing one [VoiceStep].
 */
sealed interface VoiceReply {
    /** Action was committed. [result] reflects what the host did. */
    data class Done(val result: VoiceActionResult) : VoiceReply

    /** Request needs confirmation before [deadlineMs]. */
    data class Confirm(
        val prompt: VoicePrompt,
        val deadlineMs: Long,
    ) : VoiceReply

    /** More input is needed; [prompt] asks for it. */
    data class Ask(val prompt: VoicePrompt) : VoiceReply

    /** Cancelled; defaults to the [VoicePrompt.CANCELLED] prompt. */
    data class Cancelled(val prompt: VoicePrompt = VoicePrompt.CANCELLED) : VoiceReply
}

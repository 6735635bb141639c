/*
 * Result of parsing speech: Ok wraps a runnable command, while Clarify carries a prompt together
 * with the intent and optional slot.
 */
package com.fenranix.cuso4__v1.glasses.voice

/** 解析结果：可执行命令或待澄清提示。 */
sealed interface VoiceParseResult {
    data class Ok(val command: VoiceCommand) : VoiceParseResult

    data class Clarify(
        val prompt: VoicePrompt,
        val intent: VoiceIntent = VoiceIntent.UNKNOWN,
        val slot: String? = null
    ) : VoiceParseResult
}

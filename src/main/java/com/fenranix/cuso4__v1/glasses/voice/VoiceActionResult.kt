package com.fenranix.cuso4__v1.glasses.voice

/** 统一的步骤/整体结果。 */
data class VoiceActionResult(
    val success: Boolean,
    val prompt: VoicePrompt,
    val args: List<Any> = emptyList(),
    /** 本次动作是否产生了实际效果。 */
    val effective: Boolean = false,
    /** 该动作已给出过反馈，不再重复播报。 */
    val silent: Boolean = false,
    /** 动作已受理，效果稍后才生效（如休眠）。 */
    val pending: Boolean = false,
)

package com.fenranix.cuso4__v1.glasses.voice

/** 解析后的可执行语音指令（原子或序列）。 */
data class VoiceCommand(
    val raw: String,
    val normalized: String,
    val intent: VoiceIntent,
    val slots: VoiceSlots,
    val steps: List<VoiceStep>,
    val confidence: Double,
) {
    /** 指令 id：意图与各步骤 id 拼接而成。 */
    fun id(): String = "$intent/${steps.joinToString(">") { it.id() }}"
}

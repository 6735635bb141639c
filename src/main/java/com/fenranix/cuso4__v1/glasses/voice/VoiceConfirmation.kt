/*
 * Classifies a speech transcript as confirm, cancel or neither. Every public method first
 * normalizes the text. decide then tests the cancel list before the confirm list through contains,
 * which tries a plain substring match and then all-Chinese windows compared by
 * VoicePinyin.distance. isConfirm and isCancel only compare decide's result, while the bare checks
 * require the whole normalized text to equal one fixed phrase.
 */
package com.fenranix.cuso4__v1.glasses.voice

/**
 * 通用语音确认/取消词识别。
 *
 * 只覆盖“确认动作”和“取消动作”两类短语，避免把普通指令误判成确认或取消。
 *
 * 识别策略：
 * 1) 先做 normalize（去空白/标点，统一大小写，去掉唤醒词），再做子串包含匹配
 * 2) 再做有限模糊匹配：滑窗 + 拼音距离
 */
object VoiceConfirmation {
    private val CONFIRM_WORDS = listOf(
        "确认发送", "确定发送", "确认", "确定", "发送", "发吧", "发",
        "好的", "好", "可以", "行", "是的", "没错", "没问题", "对"
    )
    /**
     * Holds negated forms of confirm words, such as 不好 and 不对. Because decide checks this list
     * first, 不好 yields CANCEL even though it contains the confirm word 好.
     */
    private val CANCEL_WORDS = listOf(
        "取消发送", "取消", "别发了", "别发", "不发了", "不要发送", "不用发", "不发",
        "算了", "不用了", "不要了", "不了", "否", "不用", "停止发送",
        "不行", "不确定", "不确认", "不可以", "不好", "不是", "不对", "没问题吗"
    )

    /** 判断一段语音转写是否为“确认发送”。 */
    fun isConfirm(raw: String): Boolean {
        return decide(raw) == VoiceConfirmDecision.CONFIRM
    }

    /** 判断一段语音转写是否为“取消发送/不要发送”。 */
    fun isCancel(raw: String): Boolean {
        return decide(raw) == VoiceConfirmDecision.CANCEL
    }

    /** 返回确认/取消动作判定结果；取消优先于确认。 */
    fun decide(raw: String): VoiceConfirmDecision {
        val text = normalize(raw)
        // Text that is empty after normalization gives NONE, for example input that is only
        // punctuation or only the wake phrase.
        if (text.isBlank()) return VoiceConfirmDecision.NONE
        if (contains(CANCEL_WORDS, text)) return VoiceConfirmDecision.CANCEL
        if (contains(CONFIRM_WORDS, text)) return VoiceConfirmDecision.CONFIRM
        return VoiceConfirmDecision.NONE
    }

    /** 判断整句是否为单独确认词。 */
    fun isBareConfirm(raw: String): Boolean {
        val text = normalize(raw)
        // Requires an exact match: 好的。 normalizes to 好的 and passes, but 好的发吧 fails.
        return text in setOf("确认", "确定", "确认发送", "确定发送", "好的", "可以")
    }

    /** 判断整句是否为单独取消词。 */
    fun isBareCancel(raw: String): Boolean {
        val text = normalize(raw)
        return text in setOf("取消", "算了", "不用了", "不要了", "不发了", "别发了", "不发")
    }

    /** 子串包含 + 有限模糊（滑窗拼音距离）匹配候选词。 */
    private fun contains(words: List<String>, text: String): Boolean {
        for (word in words) {
            // 先做直接子串匹配，避免走拼音分支
            if (text.contains(word)) return true
            // 对于短语（>=2 字），尝试“有限纠错”匹配：
            // 常见构造：让文本中滑窗片段与目标词拼音距离为 0
            if (word.length < 2) continue
            if (!word.all { it.code in 0x4E00..0x9FFF }) continue
            // Windows as long as the word and one character longer are both tried; for a
            // two-character word in a four-character text, that is three windows of length 2 and
            // two of length 3.
            val lengths = intArrayOf(word.length, word.length + 1)
            for (length in lengths) {
                if (length > text.length) continue
                for (start in 0..text.length - length) {
                    val window = text.substring(start, start + length)
                    // 只比较全部由汉字组成的滑窗片段
                    if (!window.all { it.code in 0x4E00..0x9FFF }) continue
                    if (VoicePinyin.distance(window, word) == 0) return true
                }
            }
        }
        return false
    }

    /** normalize：统一大小写并过滤符号，保留中英文与数字，再去掉唤醒词。 */
    private fun normalize(raw: String): String {
        val builder = StringBuilder(raw.length)
        val source = raw.trim().lowercase()
        source.forEach { char ->
            when {
                char == '％' -> Unit
                char.isLetterOrDigit() -> builder.append(char)
                char.code in 0x4E00..0x9FFF -> builder.append(char)
            }
        }
        // The four-character wake phrase is removed before the two-character one, so 紫铜紫铜，确认！
        // becomes 确认.
        return builder.toString()
            .replace("紫铜紫铜", "")
            .replace("紫铜", "")
    }
}

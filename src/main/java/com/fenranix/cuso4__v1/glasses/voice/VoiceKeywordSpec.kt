/*
 * Builds sherpa-onnx keyword lines from Chinese text by mapping each character to its PINYIN
 * tokens, and checks those tokens against a tokens.txt listing. fromChinese produces the Keyword
 * that line, fileText and writeKeywordsFile render. missingTokens compares that Keyword's tokens
 * with the names parseTokenNames reads.
 */
package com.fenranix.cuso4__v1.glasses.voice

import java.io.File

/**
 * sherpa-onnx 关键词资产的唯一事实源。
 *
 * @标签里保留中文只供人工识别，真正的关键词 tokens 来自 PINYIN 映射。
 */
object VoiceKeywordSpec {
    /** 一个可写入 keywords.txt 的唤醒标签。 */
    data class Keyword(
        val display: String,
        val tokens: List<String>,
    ) {
        init {
            require(display.isNotBlank()) { "keyword display must not be blank" }
            require(tokens.isNotEmpty()) { "keyword tokens must not be empty" }
        }
    }

    private val PINYIN: Map<Char, List<String>> = mapOf(
        '紫' to listOf("z", "ǐ"),
        '铜' to listOf("t", "óng"),
    )

    /** “紫铜紫铜”唤醒词。缺任一中文字的编码就直接抛错。 */
    val WAKE: Keyword = fromChinese("紫铜紫铜")
        ?: throw IllegalStateException("wake phrase pinyin mapping is incomplete")

    /** 按 PINYIN 编码维持单一事实源；未知汉字返回 null，避免输出不受 token 表支持的标签。 */
    fun fromChinese(display: String): Keyword? {
        val text = display.trim()
        if (text.isEmpty()) return null
        val tokens = ArrayList<String>(text.length * 2)
        for (c in text) {
            // One unmapped character rejects the whole phrase rather than emitting a partial token
            // list.
            val phones = PINYIN[c] ?: return null
            tokens += phones
        }
        return Keyword(display = text, tokens = tokens)
    }

    /** 关键词文件的单行格式：tokens 以空格分隔，后接 @显示文本。 */
    fun line(keyword: Keyword): String = "${keyword.tokens.joinToString(" ")} @${keyword.display}"

    fun fileText(vararg keywords: Keyword): String = keywords.joinToString(separator = "\n", postfix = "\n") { line(it) }

    /** 写入关键词文件，必要时先创建父目录。 */
    fun writeKeywordsFile(file: File, keyword: Keyword = WAKE) {
        file.parentFile?.mkdirs()
        file.writeText(fileText(keyword), Charsets.UTF_8)
    }

    /** 返回 keywords tokens 中 `tokens.txt` 没有覆盖的音素。 */
    fun missingTokens(tokensText: String, keyword: Keyword = WAKE): List<String> {
        val present = parseTokenNames(tokensText)
        return keyword.tokens.filterNot { it in present }.distinct()
    }

    /**
     * Keeps the text before each line's last space. A line with no space yields an empty name and
     * is dropped, and blank lines are skipped.
     */
    fun parseTokenNames(tokensText: String): Set<String> = tokensText
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { it.substringBeforeLast(' ', missingDelimiterValue = "").trim().ifEmpty { null } }
        .toSet()
}

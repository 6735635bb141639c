/*
 * Splits a string into user-perceived characters by walking it one code point at a time and
 * letting extendsPrevious decide whether each code point joins the cluster in progress; if not,
 * the pending substring is emitted and a new cluster begins. Clusters are contiguous substrings,
 * so their lengths sum to the input length, and count is just the size of split.
 */
package com.fenranix.cuso4__v1.util

/**
 * 字素簇（用户感知的"一个字符"）分段——纯 JVM 逻辑，零 Android 依赖，便于单元测试。
 *
 * 实现 Unicode UAX#29 字素簇边界的**务实子集**——ZWJ 序列、CRLF、组合记号、变体选择符、
 * 肤色修饰、emoji tag 序列、keycap、国旗配对、韩文 conjoining jamo 全按"同一簇"处理；
 * CJK 天然各自成簇。
 *
 * 返回的字符串总长度 == 输入长度（按 UTF-16 单元计），可安全用作分页的字符索引。
 */
object GraphemeClusters {

    private const val CR = 0x0D
    private const val LF = 0x0A
    private const val ZWJ = 0x200D
    private const val KEYCAP = 0x20E3

    fun split(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>(text.length)
        var clusterStart = 0
        // -1 means there is no previous code point yet, so the first code point always opens a
        // cluster without consulting extendsPrevious.
        var prev = -1
        var regionalRun = 0
        var prevWasZwj = false
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val extend = prev >= 0 && extendsPrevious(prev, cp, regionalRun, prevWasZwj)
            if (extend) {
                // Counts consecutive regional indicators inside the current cluster; any other
                // extending code point resets it to 0, and the pairing rule in extendsPrevious
                // reads this count.
                regionalRun = if (isRegionalIndicator(cp)) regionalRun + 1 else 0
            } else {
                // Skipped only for the very first code point, when nothing is pending yet.
                if (i > clusterStart) out += text.substring(clusterStart, i)
                clusterStart = i
                regionalRun = if (isRegionalIndicator(cp)) 1 else 0
            }
            prevWasZwj = cp == ZWJ
            prev = cp
            i += Character.charCount(cp)
        }
        // Emits the last cluster; for "a" + U+0301 + "b" the combining mark extends "a", then "b"
        // flushes "a" + U+0301, and this line adds "b", giving two clusters.
        if (clusterStart < text.length) out += text.substring(clusterStart)
        return out
    }

    fun count(text: String): Int = split(text).size

    /** cp 是否与前一个码点 prev 同属一个字素簇；runningRegionalCount 为当前簇中连续国旗指示符的个数。 */
    private fun extendsPrevious(prev: Int, cp: Int, runningRegionalCount: Int, prevWasZwj: Boolean): Boolean {
        return when {
            prevWasZwj -> true                                  // 跟在 ZWJ 之后（emoji 连接）
            cp == ZWJ -> true                                   // 接在 ZWJ 之前
            prev == CR && cp == LF -> true                      // CRLF
            isCombiningMark(cp) -> true                         // 组合记号（Mn / Me / Mc）
            isVariationSelector(cp) -> true                     // 变体选择符（FE00–FE0F 及补充区）
            isEmojiModifier(cp) -> true                         // 肤色修饰
            isTagChar(cp) -> true                               // emoji tag 序列（旗帜等）
            cp == KEYCAP -> true                                // combining enclosing keycap
            // Joins a regional indicator to the previous one only while the run so far is odd, so
            // four indicators in a row give runs 1, 2, then 1, 2 and split into two flags.
            isRegionalIndicator(cp) && isRegionalIndicator(prev) && runningRegionalCount % 2 == 1 -> true
            isHangulV(cp) && isHangulL(prev) -> true            // 韩文 conjoining
            isHangulT(cp) && isHangulV(prev) -> true
            else -> false
        }
    }

    private fun isCombiningMark(cp: Int): Boolean =
        // 6=NON_SPACING_MARK, 7=ENCLOSING_MARK, 8=COMBINING_SPACING_MARK
        when (Character.getType(cp)) {
            6, 7, 8 -> true
            else -> false
        }

    private fun isVariationSelector(cp: Int): Boolean =
        cp in 0xFE00..0xFE0F || cp in 0xE0100..0xE01EF

    private fun isEmojiModifier(cp: Int): Boolean = cp in 0x1F3FB..0x1F3FF

    private fun isTagChar(cp: Int): Boolean = cp in 0xE0020..0xE007F

    private fun isRegionalIndicator(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    private fun isHangulL(cp: Int): Boolean = cp in 0x1100..0x115F || cp in 0xA960..0xA97C
    private fun isHangulV(cp: Int): Boolean = cp in 0x1160..0x11A7 || cp in 0xD7B0..0xD7C6
    private fun isHangulT(cp: Int): Boolean = cp in 0x11A8..0x11FF || cp in 0xD7CB..0xD7FB
}

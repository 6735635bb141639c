/*
 * Formats device names and status-line text for the glasses. Blank names become a placeholder, and
 * CUSO4_ device codes are normalised. Other text is cut to a grapheme-cluster budget with a
 * trailing ellipsis.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.util.GraphemeClusters

/**
 * 状态行文本的格式约束与预算裁剪。
 */
internal object GlassesViewCodec {

    /** 状态栏设备行占位。 */
    const val NO_DEVICE = "未连接"

    fun deviceLabel(raw: String?, devMode: Boolean = false): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return NO_DEVICE
        // dev 模式显示完整设备名, 仅按预算裁剪。
        if (devMode) return fit(trimmed)
        return shortLabel(trimmed)
    }

    /**
     * CUSO4_* 码去掉前导零后至少补足 4 位数字 (CUSO4_xxxx); 其余名称按预算裁剪。
     */
    fun shortLabel(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return NO_DEVICE
        // CUSO4_007 drops its zeros to 7 and pads back to CUSO4_0007, while CUSO4_123456 keeps all
        // six digits.
        val deviceNamePattern = Regex("^CUSO4_0*(\\d+)$")
        return deviceNamePattern.find(trimmed)
            ?.let { "CUSO4_" + it.groupValues[1].padStart(4, '0') }
            ?: fit(trimmed)
    }

    /**
     * 按字素簇计数, 超出 [max] 时裁尾并以 … 结尾。
     */
    fun fit(text: String, max: Int = LINE_BUDGET): String {
        if (max <= 0) return ""
        val clusters = GraphemeClusters.split(text)
        if (clusters.size <= max) return text
        // The ellipsis counts toward max, so max 5 on a 7-cluster text keeps 4 clusters plus ….
        return if (max == 1) "…" else clusters.take(max - 1).joinToString("") + "…"
    }

    const val LINE_BUDGET = 20

    /**
     * 把换行替换为空格, 状态行按单行显示。
     */
    fun oneLine(text: String): String = text.replace('\n', ' ')
}

/*
 * Describes one glasses screen as lazy texts: a title, an optional subtitle and notice, exactly
 * LINE_COUNT nullable content lines and a footer. It flattens them into a map of budget-trimmed
 * strings, ordered by GlassesViewJson.CONTENT_IDS.
 */
package com.fenranix.cuso4__v1.glasses

data class GlassesUiState(
    val screen: GlassesScreen,
    val title: GlassesText,
    val subtitle: GlassesText? = null,
    val notice: GlassesText? = null,
    val contentLines: List<GlassesText?> = List(LINE_COUNT) { null },
    val footer: GlassesText,
) {
    init {
        // lines 固定为 LINE_COUNT 行, 空行用 null 占位。
        require(contentLines.size == LINE_COUNT) {
            "lines 必须是 $LINE_COUNT 行，实际 ${contentLines.size}"
        }
    }

    /**
     * 把 UI 态按协议的 content_id 解析成文本 map, 每项按 [GlassesTextBudget] 裁剪;
     * 缺省项为空串。
     */
    fun renderedTexts(resolve: (GlassesText) -> String?): LinkedHashMap<String, String> =
        GlassesViewJson.CONTENT_IDS.associateWithTo(LinkedHashMap(GlassesViewJson.CONTENT_IDS.size)) { contentId ->
            val raw = when (contentId) {
                "title" -> resolve(title)
                "subtitle" -> subtitle?.let(resolve)
                "banner" -> notice?.let(resolve)
                "footer" -> resolve(footer)
                else -> contentLines[GlassesViewJson.LINE_IDS.indexOf(contentId)]?.let(resolve)
            } ?: ""
            // Trimming runs after the null-to-empty fallback, so absent items stay empty; a
            // 15-cluster title against budget 12 becomes 11 clusters plus ….
            GlassesViewCodec.fit(raw, GlassesTextBudget.forNode(contentId))
        }

    companion object {
        const val LINE_COUNT = 8
    }
}

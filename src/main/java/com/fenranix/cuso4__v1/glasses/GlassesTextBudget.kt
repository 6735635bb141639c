package com.fenranix.cuso4__v1.glasses

/**
 * 各 content_id 的文本长度预算, 供 [GlassesViewCodec.fit] 裁剪使用。
 */
object GlassesTextBudget {

    /** title 上限。 */
    const val TITLE = 12

    /** line / banner / footer。 */
    const val LINE = 20

    /**
     * Banner and footer follow LINE, so changing LINE changes them too.
     */
    const val SUBTITLE = 18
    const val BANNER = LINE
    const val FOOTER = LINE

    /**
     * 已知 id 用对应预算; 其余 id 回 [LINE]。
     */
    fun forNode(id: String): Int = when (id) {
        "title" -> TITLE
        "subtitle" -> SUBTITLE
        "banner" -> BANNER
        "footer" -> FOOTER
        else -> LINE
    }
}
